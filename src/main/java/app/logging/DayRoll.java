/*
 * Holds per-day counters for selected event codes: slotMap routes an EventCode to a Slot, and
 * counts keeps one atomically updated long for each Slot. Codes absent from slotMap have no
 * counter.
 */
package app.logging;

import com.melrizo.optlog.EventCode;

import java.util.concurrent.atomic.AtomicLongArray;

import java.util.EnumMap;

public final class DayRoll {

    /**
     * Filled once in the static block with 20 entries, one for each of the 20 Slot constants, so
     * no slot is shared by two codes.
     */
    public static final EnumMap<EventCode, Slot> slotMap;

    public final AtomicLongArray counts;

    public boolean dirty;

    public long lastRollMs;

    /**
     * 86,400,000 ms is 24 hours.
     */
    public final long windowMs = 86400000L;

    static {
        EnumMap<EventCode, Slot> d = new EnumMap<>(EventCode.class);
        d.put(EventCode.PB_ITEM, Slot.ITEMS);
        d.put(EventCode.PB_VSF, Slot.VSF);
        d.put(EventCode.PB_VPF, Slot.VPF);
        d.put(EventCode.PB_EBVS, Slot.EBVS);
        d.put(EventCode.PB_WEDGE, Slot.WEDGES);
        d.put(EventCode.API_CALL, Slot.API_ERR);
        d.put(EventCode.EXIT_PREV, Slot.RESTARTS);
        d.put(EventCode.REBOOT_REQ, Slot.REBOOTS);
        d.put(EventCode.BOOT, Slot.BOOTS);
        d.put(EventCode.DISK_EVICT, Slot.EVICTS);
        d.put(EventCode.LOOP_DETECT, Slot.LOOPS);
        d.put(EventCode.ASSET_SKIP, Slot.SKIPS);
        d.put(EventCode.MDM_CMD, Slot.CMDS);
        d.put(EventCode.MDM_DROP, Slot.CMD_FAIL);
        d.put(EventCode.WD_FIRE, Slot.WD_FIRES);
        d.put(EventCode.CFG_STALE, Slot.CFG_STALE);
        d.put(EventCode.WEB_GONE, Slot.WEB_GONE);
        d.put(EventCode.NET_STATE, Slot.NET_FLAP);
        d.put(EventCode.SOCK_STATE, Slot.SOCK_FLAP);
        d.put(EventCode.NET_REACH, Slot.REACH_CHG);
        slotMap = d;
    }

    /** A daily counter; key names it in the HB_DAY record. */
    public enum Slot {
        ITEMS("items"),
        VSF("vsf"),
        VPF("vpf"),
        EBVS("ebvs"),
        WEDGES("wedges"),
        API_ERR("api_err"),
        RESTARTS("restarts"),
        REBOOTS("reboots"),
        BOOTS("boots"),
        EVICTS("evicts"),
        LOOPS("loops"),
        SKIPS("skips"),
        CMDS("cmds"),
        CMD_FAIL("cmd_fail"),
        WD_FIRES("wd_fires"),
        CFG_STALE("cfg_stale"),
        WEB_GONE("web_gone"),
        NET_FLAP("net_flap"),
        SOCK_FLAP("sock_flap"),
        REACH_CHG("reach_chg");

        public final String key;

        Slot(String key) {
            this.key = key;
        }
    }

    public DayRoll() {
        // The array length follows Slot.values(), so adding a constant grows it without further
        // change; every counter starts at zero.
        counts = new AtomicLongArray(Slot.values().length);
    }
}
