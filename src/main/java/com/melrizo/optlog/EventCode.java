/*
 * Constants are listed alphabetically, and their codes advance in the same order, digit 0 to 9 and
 * then the next letter: API_CALL is A0, DISK_BAND A9, DISK_EVICT B0, and so on up to WEB_GONE at
 * E5. All 46 constants use Tier.DEFAULT and Cat.NONE. The byKey table is filled once, after every
 * constant exists, and gives lookup from a dotted key back to its constant.
 */
package com.melrizo.optlog;

import java.util.HashMap;
import java.util.Map;

/**
 * The optlog event vocabulary: a short code written in each line, a dotted key, the label,
 * the default level, the tier and the category.
 */
public enum EventCode {
    API_CALL("A0", "api.call", Level.DEBUG, Tier.DEFAULT, Cat.NONE),
    ASSET_SKIP("A1", "asset.skip", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    BOOT("A2", "boot", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    BOOT_SYS("A3", "boot.sys", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    BR_TX("A4", "br.tx", Level.DEBUG, Tier.DEFAULT, Cat.NONE),
    CFG_APPLY("A5", "cfg.apply", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    CFG_DEGRADE("A6", "cfg.degrade", Level.WARN, Tier.DEFAULT, Cat.NONE),
    CFG_REJECT("A7", "cfg.reject", Level.WARN, Tier.DEFAULT, Cat.NONE),
    CFG_STALE("A8", "cfg.stale", Level.WARN, Tier.DEFAULT, Cat.NONE),
    DISK_BAND("A9", "disk.band", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    DISK_EVICT("B0", "disk.evict", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    ENTWIFI_STATE("B1", "entwifi.state", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    EXIT_PREV("B2", "exit.prev", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    /**
     * EXIT_PREV_ANR and PB_WEDGE are the only events whose default level is ERROR.
     */
    EXIT_PREV_ANR("B3", "exit.prev_anr", Level.ERROR, Tier.DEFAULT, Cat.NONE),
    EXIT_REQ("B4", "exit.req", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    FEAT_STATE("B5", "feat.state", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    HB_DAY("B6", "hb.day", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    ID_CHURN("B7", "id.churn", Level.WARN, Tier.DEFAULT, Cat.NONE),
    LOG_STATE("B8", "log.state", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    LOG_SUPPRESS("B9", "log.suppress", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    LOOP_DETECT("C0", "loop.detect", Level.WARN, Tier.DEFAULT, Cat.NONE),
    MDM_CMD("C1", "mdm.cmd", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    MDM_DROP("C2", "mdm.drop", Level.WARN, Tier.DEFAULT, Cat.NONE),
    MDM_REPORT("C3", "mdm.report", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    MEM_ROLL("C4", "mem.roll", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    NET_REACH("C5", "net.reach", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    NET_STATE("C6", "net.state", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    OTA_BOOT("C7", "ota.boot", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    OTA_PHASE("C8", "ota.phase", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    OTA_SKIP("C9", "ota.skip", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    PAIR_STATE("D0", "pair.state", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    PB_EBVS("D1", "pb.ebvs", Level.WARN, Tier.DEFAULT, Cat.NONE),
    PB_ITEM("D2", "pb.item", Level.DEBUG, Tier.DEFAULT, Cat.NONE),
    PB_VPF("D3", "pb.vpf", Level.WARN, Tier.DEFAULT, Cat.NONE),
    PB_VSF("D4", "pb.vsf", Level.WARN, Tier.DEFAULT, Cat.NONE),
    PB_WEDGE("D5", "pb.wedge", Level.ERROR, Tier.DEFAULT, Cat.NONE),
    RC_STATE("D6", "rc.state", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    REBOOT_REQ("D7", "reboot.req", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    SOCK_STATE("D8", "sock.state", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    SYS_CAP("D9", "sys.cap", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    THERM_STATE("E0", "therm.state", Level.WARN, Tier.DEFAULT, Cat.NONE),
    UPD_STATE("E1", "upd.state", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    VPN_HEALTH("E2", "vpn.health", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    VPN_STATE("E3", "vpn.state", Level.NOTICE, Tier.DEFAULT, Cat.NONE),
    WD_FIRE("E4", "wd.fire", Level.WARN, Tier.DEFAULT, Cat.NONE),
    /**
     * A new constant needs its own code and key: a repeated key would leave byKey pointing at the
     * later constant, and nothing checks codes for repeats.
     */
    WEB_GONE("E5", "web.gone", Level.WARN, Tier.DEFAULT, Cat.NONE);

    /**
     * Maps a dotted key such as "ota.phase" to OTA_PHASE; get returns null for a key that no
     * constant has.
     */
    public static final Map<String, EventCode> byKey = new HashMap<>();

    static {
        // Enum constants are created before this block runs, so values() already holds all 46.
        for (EventCode e : values()) {
            byKey.put(e.key, e);
        }
    }

    public final String code;
    public final String key;
    public final String label;
    /**
     * Only a default: EXIT_REQ is NOTICE here, yet DailyEvaluation logs it with Level.DEBUG passed
     * explicitly.
     */
    public final Level level;
    public final Tier tier;
    public final Cat category;

    EventCode(String code, String key, Level level, Tier tier, Cat category) {
        this.code = code;
        this.key = key;
        // label is the constant's name, e.g. "REBOOT_REQ", not a constructor argument, so renaming
        // a constant changes it.
        this.label = name();
        this.level = level;
        this.tier = tier;
        this.category = category;
    }
}
