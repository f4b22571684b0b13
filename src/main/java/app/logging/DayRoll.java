package app.logging;

import com.melrizo.optlog.DayRoll$Slot;
import com.melrizo.optlog.EventCode;

import java.util.concurrent.atomic.AtomicLongArray;

import kotlin.collections.builders.MapBuilder;

import collections.BaseList;

/**
 * Per-slot event counters for a 24-hour window (86400000 ms).
 */
public final class DayRoll {

    /**
     * Each listed EventCode counts into one slot; note API_CALL feeds API_ERR and NET_STATE feeds
     * NET_FLAP.
     */
    public static final MapBuilder slotMap;

    public final AtomicLongArray counts;

    public boolean dirty;

    public long lastRollMs;

    public final long windowMs = 86400000L;

    static {
        MapBuilder d = new MapBuilder();
        d.put(EventCode.PB_ITEM, DayRoll$Slot.ITEMS);
        d.put(EventCode.PB_VSF, DayRoll$Slot.VSF);
        d.put(EventCode.PB_VPF, DayRoll$Slot.VPF);
        d.put(EventCode.PB_EBVS, DayRoll$Slot.EBVS);
        d.put(EventCode.PB_WEDGE, DayRoll$Slot.WEDGES);
        d.put(EventCode.API_CALL, DayRoll$Slot.API_ERR);
        d.put(EventCode.EXIT_PREV, DayRoll$Slot.RESTARTS);
        d.put(EventCode.REBOOT_REQ, DayRoll$Slot.REBOOTS);
        d.put(EventCode.BOOT, DayRoll$Slot.BOOTS);
        d.put(EventCode.DISK_EVICT, DayRoll$Slot.EVICTS);
        d.put(EventCode.LOOP_DETECT, DayRoll$Slot.LOOPS);
        d.put(EventCode.ASSET_SKIP, DayRoll$Slot.SKIPS);
        d.put(EventCode.MDM_CMD, DayRoll$Slot.CMDS);
        d.put(EventCode.MDM_DROP, DayRoll$Slot.CMD_FAIL);
        d.put(EventCode.WD_FIRE, DayRoll$Slot.WD_FIRES);
        d.put(EventCode.CFG_STALE, DayRoll$Slot.CFG_STALE);
        d.put(EventCode.WEB_GONE, DayRoll$Slot.WEB_GONE);
        d.put(EventCode.NET_STATE, DayRoll$Slot.NET_FLAP);
        d.put(EventCode.SOCK_STATE, DayRoll$Slot.SOCK_FLAP);
        d.put(EventCode.NET_REACH, DayRoll$Slot.REACH_CHG);
        slotMap = d.b();
    }

    public DayRoll() {
        // Array length equals the number of Slot entries, so adding a Slot grows it.
        counts = new AtomicLongArray(((BaseList) DayRoll$Slot.entries).count());
    }
}
