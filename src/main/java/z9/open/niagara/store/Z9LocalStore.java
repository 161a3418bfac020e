/*
 * Keeps the downloaded card-format definitions (cred templates, data layouts, data formats) by
 * unid across DB_CHANGE calls and restarts. The definitions are saved through a sink after every
 * change, serialized as a DbChange that carries the three lists, and loaded again when a store is
 * built over the same sink.
 */
package z9.open.niagara.store;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import com.google.protobuf.InvalidProtocolBufferException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;

/** The downloaded card-format definitions, persisted through a {@link PersistenceSink}. */
public final class Z9LocalStore {

  private static final Logger log = LoggerFactory.getLogger(Z9LocalStore.class);

  /** Where the store's bytes are kept. */
  public interface PersistenceSink {
    /** The saved bytes, or null when nothing is saved. */
    byte[] load();

    /** Replaces the saved bytes. */
    void save(byte[] bytes);
  }

  private final PersistenceSink sink;
  private final Map<Integer, SpCoreProtoData.CredTemplate> credTemplates = new TreeMap<>();
  private final Map<Integer, SpCoreProtoData.DataLayout> dataLayouts = new TreeMap<>();
  private final Map<Integer, SpCoreProtoData.DataFormat> dataFormats = new TreeMap<>();

  /** A store holding what the sink has saved. */
  public Z9LocalStore(PersistenceSink sink) {
    this.sink = sink;
    byte[] saved = sink.load();
    if (saved == null) return;
    try {
      SpCoreProto.DbChange d = SpCoreProto.DbChange.parseFrom(saved);
      for (SpCoreProtoData.CredTemplate t : d.getCredTemplateList()) credTemplates.put(t.getUnid(), t);
      for (SpCoreProtoData.DataLayout l : d.getDataLayoutList()) dataLayouts.put(l.getUnid(), l);
      for (SpCoreProtoData.DataFormat f : d.getDataFormatList()) dataFormats.put(f.getUnid(), f);
    } catch (InvalidProtocolBufferException e) {
      log.warn("saved card-format store is unreadable -- starting empty; a resync rebuilds it", e);
    }
  }

  private void save() {
    sink.save(SpCoreProto.DbChange.newBuilder()
        .addAllCredTemplate(credTemplates.values())
        .addAllDataLayout(dataLayouts.values())
        .addAllDataFormat(dataFormats.values())
        .build().toByteArray());
  }

  /** Stores a cred template under its unid. */
  public void putCredTemplate(SpCoreProtoData.CredTemplate t) { credTemplates.put(t.getUnid(), t); save(); }
  /** Removes a cred template. */
  public void deleteCredTemplate(int unid) { credTemplates.remove(unid); save(); }
  /** Removes every cred template. */
  public void clearCredTemplates() { credTemplates.clear(); save(); }

  /** Stores a data layout under its unid. */
  public void putDataLayout(SpCoreProtoData.DataLayout l) { dataLayouts.put(l.getUnid(), l); save(); }
  /** Removes a data layout. */
  public void deleteDataLayout(int unid) { dataLayouts.remove(unid); save(); }
  /** Removes every data layout. */
  public void clearDataLayouts() { dataLayouts.clear(); save(); }

  /** Stores a data format under its unid. */
  public void putDataFormat(SpCoreProtoData.DataFormat f) { dataFormats.put(f.getUnid(), f); save(); }
  /** Removes a data format. */
  public void deleteDataFormat(int unid) { dataFormats.remove(unid); save(); }
  /** Removes every data format. */
  public void clearDataFormats() { dataFormats.clear(); save(); }

  /** The cred template with this unid, or null. */
  public SpCoreProtoData.CredTemplate credTemplate(int unid) { return credTemplates.get(unid); }
  /** The data layout with this unid, or null. */
  public SpCoreProtoData.DataLayout dataLayout(int unid) { return dataLayouts.get(unid); }
  /** The data format with this unid, or null. */
  public SpCoreProtoData.DataFormat dataFormat(int unid) { return dataFormats.get(unid); }
  /** Every data format, in unid order. */
  public Collection<SpCoreProtoData.DataFormat> dataFormats() { return dataFormats.values(); }
}
