/*
 * Answers the card-format questions NiagaraControllerStore asks about a cred, from the
 * definitions in a Z9LocalStore: a template names a data format, which names its data layout and
 * may pin a facility code. A template that names no data format is generic: its cards are matched
 * against every stored format they fit.
 */
package z9.open.niagara.store;

import java.util.ArrayList;
import java.util.List;

import z9.open.niagara.access.WiegandFormatDef;
import z9.spcore.proto.SpCoreProtoData;

/** Resolves card templates to Wiegand formats and fits generic cards to formats. */
public final class CardFormatResolver {

  /** A stored data format a card fits. */
  public static final class FittingFormat {
    /** The data format's unid. */
    public final int unid;
    /** Its layout. */
    public final WiegandFormatDef def;

    FittingFormat(int unid, WiegandFormatDef def) {
      this.unid = unid;
      this.def = def;
    }
  }

  private final Z9LocalStore store;

  /** A resolver over the stored definitions. */
  public CardFormatResolver(Z9LocalStore store) {
    this.store = store;
  }

  /**
   * The template's data format laid out by its data layout, with the format's facility code
   * pinned; null when the template, format or layout is not stored (unid 0: no template).
   */
  public WiegandFormatDef resolve(int templateUnid) {
    SpCoreProtoData.CredTemplate t = store.credTemplate(templateUnid);
    if (t == null) return null;
    SpCoreProtoData.DataFormat f = store.dataFormat(t.getDataFormatUnid());
    return f == null ? null : layOut(f);
  }

  /** True for a stored template that names no data format. */
  public boolean isGeneric(int templateUnid) {
    SpCoreProtoData.CredTemplate t = store.credTemplate(templateUnid);
    return t != null && t.getDataFormatUnid() == 0;
  }

  /** The template's own facility code, else its format's pinned one, else null. */
  public Integer facilityCodeFor(int templateUnid) {
    SpCoreProtoData.CredTemplate t = store.credTemplate(templateUnid);
    if (t == null) return null;
    if (t.hasFacilityCode()) return t.getFacilityCode();
    SpCoreProtoData.DataFormat f = store.dataFormat(t.getDataFormatUnid());
    return f != null && f.hasFacilityCode() ? f.getFacilityCode() : null;
  }

  /**
   * Every stored format, in unid order, that a card fits: the number fits the credential field,
   * and a null facility goes only with a format without a facility field, while a given one must
   * fit the facility field and equal the facility the format pins, if any.
   */
  public List<FittingFormat> fittingFormats(String number, Integer facility) {
    List<FittingFormat> out = new ArrayList<>();
    for (SpCoreProtoData.DataFormat f : store.dataFormats()) {
      WiegandFormatDef def = layOut(f);
      if (def == null || !WiegandFormatDef.credentialFits(number, def.getCredentialLength())) continue;
      boolean facilityFits = facility == null
          ? def.getFacilityLength() == 0
          : WiegandFormatDef.credentialFits(facility.toString(), def.getFacilityLength())
              && (def.getPinnedFacility() == null || def.getPinnedFacility().equals(facility));
      if (facilityFits) out.add(new FittingFormat(f.getUnid(), def));
    }
    return out;
  }

  /** The card's facility, else the format's pinned one, else null. */
  public static Integer effectiveFacility(Integer facility, WiegandFormatDef def) {
    return facility != null ? facility : def.getPinnedFacility();
  }

  /** The format laid out by its stored layout, or null when the layout is not stored. */
  private WiegandFormatDef layOut(SpCoreProtoData.DataFormat f) {
    SpCoreProtoData.DataLayout l = store.dataLayout(f.getDataLayoutUnid());
    if (l == null) return null;
    List<WiegandFormatDef.Parity> parities = new ArrayList<>();
    for (SpCoreProtoData.Parity p : l.getParitiesList()) {
      parities.add(new WiegandFormatDef.Parity(p.getPosition(), p.getOdd(), p.getSrcStart(),
          p.getSrcLen(), p.hasMask() ? p.getMask() : null));
    }
    return new WiegandFormatDef(l.getBitLength(), l.getCredentialStart(), l.getCredentialLength(),
        l.getFacilityStart(), l.getFacilityLength(), parities,
        f.hasFacilityCode() ? f.getFacilityCode() : null);
  }
}
