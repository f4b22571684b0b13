/*
 * Stores one RotationSnapshot per SSID as a small JSON file under the app's files directory, with
 * an optional escrow copy beside it. Both filenames come from a hash of the SSID, so an SSID
 * always maps to the same live name and the same escrow name. save writes the live file, and
 * escrowLive and restoreFromEscrow move it between the two names by renaming. load, loadEscrow and
 * all parse through readSnapshotFile. Parse and write failures are logged and end as null or a
 * no-op rather than being thrown.
 */
package com.melrizo.androidutils.provisioning.rotation;

import android.content.Context;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class RotationSnapshotStore {
  /**
   * Directory for every snapshot file; all path helpers resolve against it.
   */
  private final File root;

  public RotationSnapshotStore(Context ctx) {
    File file = new File(ctx.getApplicationContext().getFilesDir(), "rotation-snapshots");
    file.mkdirs();
    root = file;
  }

  /**
   * Has the FileFilter shape so that all() can pass it as a method reference.
   */
  public static boolean acceptsSnapshotFile(File file) {
    return matchesSnapshotName(file);
  }

  /**
   * Live snapshot files end in `.json`; escrowed `.prev.json` copies are skipped.
   */
  private static final boolean matchesSnapshotName(File file) {
    // Example: abc.json passes, abc.prev.json fails the second check, and a directory named x.json
    // fails isFile.
    if (file.isFile()) {
      String name = file.getName();
      if (name.endsWith(".json")) {
        if (!name.endsWith(".prev.json")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The escrow name shares the live file's hash prefix, so one SSID has one live path and one
   * escrow path.
   */
  private final File escrowFileFor(String ssid) {
    return new File(root, hashName(ssid) + ".prev.json");
  }

  private final File fileFor(String ssid) {
    return new File(root, hashName(ssid) + ".json");
  }

  /**
   * Hash the SSID for use as a filename (SHA-256, URL-safe Base64 without padding).
   */
  private final String hashName(String value) {
    // A SHA-256 digest is 32 bytes, which unpadded URL-safe Base64 encodes as 43 characters from
    // A-Z, a-z, 0-9, '-' and '_'. The filename therefore never contains a path separator, whatever
    // the SSID holds.
    try {
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      byte[] digest = sha256.digest(bytes);
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    } catch (Throwable thrown) {
      // getInstance declares a checked exception. sneakyThrow rethrows any failure unchanged
      // instead of wrapping it.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns null when the file can't be read or parsed, when neither the stored ssid nor
   * fallbackSsid is non-blank, or when payloadJson is blank. A missing appliedAt becomes 0.
   */
  private final RotationSnapshot readSnapshotFile(File file, String fallbackSsid) {
    RotationSnapshot snapshot = null;
    try {
      String text = FilesKt.readText(file, StandardCharsets.UTF_8);
      JSONObject object = new JSONObject(text);
      String ssid = object.optString("ssid");
      if (StringsKt.isBlank(ssid)) {
        ssid = null;
      }
      // The stored ssid wins, and fallbackSsid is used only when the file has none. all() passes
      // an empty fallback, so a file without its own ssid is dropped there. load and loadEscrow
      // pass the SSID they looked up.
      if (ssid == null) {
        if (StringsKt.isBlank(fallbackSsid)) {
          fallbackSsid = null;
        }
        if (fallbackSsid == null) {
          return null;
        }
        ssid = fallbackSsid;
      }
      long appliedAt = object.optLong("appliedAt", 0L);
      String payloadJson = object.optString("payloadJson", "");
      RotationSnapshot.Transition transition = RotationSnapshot.Transition.Companion.fromWire(object.optString("transition"));
      RotationSnapshot parsed = new RotationSnapshot(ssid, appliedAt, payloadJson, transition);
      // A blank payload is treated the same as a corrupt file.
      if (!StringsKt.isBlank(parsed.getPayloadJson())) {
        snapshot = parsed;
      }
    } catch (Throwable e) {
      EventLogger.log(Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR, "to", "failed", "reason", "snapshot_parse", "cause",
          e.getClass().getSimpleName());
    }
    return snapshot;
  }

  public final List<RotationSnapshot> all() {
    // The filter leaves out escrow copies. listFiles returns null when root can't be listed, and
    // that becomes an empty list.
    File[] files = root.listFiles(RotationSnapshotStore::acceptsSnapshotFile);
    if (files == null) {
      return Collections.emptyList();
    }
    ArrayList<RotationSnapshot> list = new ArrayList<>();
    for (File file : files) {
      RotationSnapshot snapshot = readSnapshotFile(file, "");
      if (snapshot != null) {
        list.add(snapshot);
      }
    }
    return list;
  }

  /**
   * Removes only the live file; an escrow copy of the same SSID stays until dropEscrow.
   */
  public final void delete(String ssid) {
    File file = fileFor(ssid);
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Delete the escrowed `.prev.json` for [ssid].
   */
  public final void dropEscrow(String ssid) {
    File file = escrowFileFor(ssid);
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Rename the LIVE snapshot file for [ssid] to `.prev.json`. Cheap rename — does NOT
   * parse the file.
   */
  public final void escrowLive(String ssid) {
    File file = fileFor(ssid);
    if (!file.exists()) {
      return;
    }
    File escrow = escrowFileFor(ssid);
    try {
      // The previous escrow is deleted first, so at most one escrow is kept per SSID and the
      // rename target is free.
      if (escrow.exists()) {
        escrow.delete();
      }
      file.renameTo(escrow);
    } catch (Throwable e) {
      EventLogger.log(Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR, "to", "failed", "ssid", EventLogger.mask("ssid", ssid),
          "reason", "escrow_rename");
    }
  }

  /**
   * Returns null both when no live file exists and when the file is unreadable or holds a blank
   * payload.
   */
  public final RotationSnapshot load(String ssid) {
    File file = fileFor(ssid);
    if (!file.exists()) {
      return null;
    }
    return readSnapshotFile(file, ssid);
  }

  /**
   * Non-destructive parse: returns the escrowed snapshot **without** deleting the
   * backing file, or null when no escrow exists / the file is corrupt.
   */
  public final RotationSnapshot loadEscrow(String ssid) {
    File file = escrowFileFor(ssid);
    if (!file.exists()) {
      return null;
    }
    return readSnapshotFile(file, ssid);
  }

  /**
   * Rename `.prev.json` back to `.json`. Cheap rename — does NOT parse the file.
   */
  public final void restoreFromEscrow(String ssid) {
    File file = escrowFileFor(ssid);
    if (!file.exists()) {
      return;
    }
    File live = fileFor(ssid);
    try {
      // Restoring overwrites the live file. A snapshot saved after escrowLive is therefore
      // replaced by the escrowed one.
      if (live.exists()) {
        live.delete();
      }
      file.renameTo(live);
    } catch (Throwable e) {
      EventLogger.log(Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR, "to", "failed", "ssid", EventLogger.mask("ssid", ssid),
          "reason", "escrow_restore");
    }
  }

  /**
   * Overwrites the live file and leaves the escrow alone. Calling escrowLive before save keeps the
   * previous snapshot as the escrow.
   */
  public final void save(RotationSnapshot snapshot) {
    File file = fileFor(snapshot.getSsid());
    try {
      JSONObject object = new JSONObject();
      object.put("ssid", snapshot.getSsid());
      object.put("appliedAt", snapshot.getAppliedAt());
      object.put("payloadJson", snapshot.getPayloadJson());
      object.put("transition", snapshot.getTransition().getWireValue());
      String json = object.toString();
      FileOutputStream stream = new FileOutputStream(file);
      try {
        stream.write(json.getBytes(StandardCharsets.UTF_8));
      } catch (Throwable e) {
        // closeFinally adds any close error to e as a suppressed exception; the write error then
        // goes on to the outer catch.
        CloseableKt.closeFinally(stream, e);
        throw e;
      }
      CloseableKt.closeFinally(stream, null);
      EventLogger.record(Tag.NET, EventCode.ENTWIFI_STATE, "to", "escrow", "ssid", EventLogger.mask("ssid", snapshot.getSsid()),
          "bytes", file.length());
    } catch (Throwable e) {
      EventLogger.log(Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR, "to", "failed", "ssid",
          EventLogger.mask("ssid", snapshot.getSsid()), "reason", "escrow_write");
    }
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
