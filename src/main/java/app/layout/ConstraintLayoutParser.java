package app.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import constraint.ConstraintSnapshot;
import constraint.ConstraintStyleables;

import java.util.ArrayList;

public final class ConstraintLayoutParser {
    public final Object target;
    public int layoutId;
    public int constraintSetId;

    public ConstraintLayoutParser(View view) { this.target = view; }

    public ConstraintLayoutParser(Context context, XmlResourceParser parser) {
        this.target = new ArrayList();
        // Starts at -1 so that getResourceId falls back to -1 when the attribute holds no
        // resource.
        this.constraintSetId = -1;

        TypedArray a = context.obtainStyledAttributes(Xml.asAttributeSet(parser), ConstraintStyleables.stateSet);
        int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            if(attr == 0) {
                this.layoutId = a.getResourceId(attr, this.layoutId);
            }
            else if(attr == 1) {
                this.constraintSetId = a.getResourceId(attr, this.constraintSetId);
                String type = context.getResources().getResourceTypeName(this.constraintSetId);
                context.getResources().getResourceName(this.constraintSetId);
                if ("layout".equals(type)) {
                    ConstraintSnapshot constraintset = new ConstraintSnapshot();
                    // The inflated root must be a ConstraintLayout, or this cast throws
                    // ClassCastException.
                    constraintset.cloneFrom((ConstraintLayout) LayoutInflater.from(context).inflate(this.constraintSetId, null));
                }
            }
        }
        // Recycled once after the loop, so the TypedArray must not be read after this point.
        a.recycle();
    }

    public ConstraintLayoutParser() {
        this.target = new ConstraintLayoutParser[256];
    }

    public ConstraintLayoutParser(int targetId, int side) {
        this.target = null;
        this.layoutId = targetId;
        // Only the low three bits of side are kept and 0 becomes 8, so constraintSetId is always 1
        // to 8. For example, side 9 gives 1 and side 8 gives 8.
        int m = side & 7;
        this.constraintSetId = m == 0? 8: m;
    }
}
