package display;

/** Size and density of the display to capture. */
public final class DisplayInfo {
    public int width;
    public int height;
    public int densityDpi;
}
