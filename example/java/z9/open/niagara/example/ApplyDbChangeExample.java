/*
 * Does the host's part for this library, and no more: lays out a stand-in station with one door
 * per argument, joins the module's classes as the station's caller does, applies each DB_CHANGE
 * file (protobuf text format) in order, and then logs the data probe's dump.
 *
 *   ApplyDbChangeExample 1=FrontDoor [2=BackDoor ...] change.txtpb [more.txtpb ...]
 */
package z9.open.niagara.example;

import com.google.protobuf.TextFormat;
import com.tridium.orion.OrionSession;
import com.tridiumx.accessDriver.BAccessDoor;
import com.tridiumx.accessDriver.BAccessReader;
import com.tridiumx.entsec.BEnterpriseSecurityService;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.orion.BAccReaderRec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import z9.open.niagara.access.NiagaraDataProbe;
import z9.open.niagara.access.NiagaraWriter;
import z9.open.niagara.access.OrionAccessStore;
import z9.open.niagara.store.DoorResolver;
import z9.open.niagara.store.NiagaraControllerStore;
import z9.spcore.proto.SpCoreProto;

/** Applies DB_CHANGE files to a stand-in station and logs what they wrote. */
public final class ApplyDbChangeExample {

  /** Name of the example station. */
  public static final String STATION = "demoStation";

  private ApplyDbChangeExample() {}

  /** Arguments: {@code unid=DoorName} per door, then the DB_CHANGE files in order. */
  public static void main(String[] args) throws Exception {
    Map<Integer, String> doors = new LinkedHashMap<>();
    List<Path> changes = new ArrayList<>();
    for (String arg : args) {
      if (arg.matches("\\d+=\\w+")) {
        doors.put(Integer.parseInt(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
      } else {
        changes.add(Path.of(arg));
      }
    }
    DoorResolver doorResolver = layOutStation(doors);
    NiagaraControllerStore store = new NiagaraControllerStore(new NiagaraWriter(new OrionAccessStore()));
    store.bindDoorResolver(doorResolver);
    for (Path change : changes) {
      SpCoreProto.DbChange.Builder b = SpCoreProto.DbChange.newBuilder();
      TextFormat.merge(Files.readString(change, StandardCharsets.UTF_8), b);
      store.apply(b.build());
    }
    NiagaraDataProbe.logAll();
  }

  /**
   * Installs a fresh station with the access control and security services and, per door unid,
   * a door (reader, strike, sensor) under {@code Drivers} with its reader record; returns the
   * resolver from those unids to the doors' ids.
   */
  public static DoorResolver layOutStation(Map<Integer, String> doors) {
    BStation station = new BStation(STATION);
    Sys.setStation(station);
    BComponent services = new BComponent();
    station.add("Services", services);
    BAccessControlService acs = new BAccessControlService();
    services.add("AccessControlService", acs);
    services.add("EnterpriseSecurityService", new BEnterpriseSecurityService());
    BComponent drivers = new BComponent();
    station.add("Drivers", drivers);
    Map<Integer, String> ids = new HashMap<>();
    OrionSession s = acs.createSession(null);
    try {
      for (Map.Entry<Integer, String> d : doors.entrySet()) {
        String name = d.getValue();
        BAccessDoor door = new BAccessDoor();
        drivers.add(name, door);
        BAccessReader reader = new BAccessReader();
        door.add("reader", reader);
        BAccReaderRec rec = new BAccReaderRec();
        rec.setUuid(BUuid.make(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString()));
        rec.setReaderName(name + " reader");
        rec.setAssignment(name);
        rec.setStationName(STATION);
        rec.setMappedOrd(reader.getSlotPathOrd());
        s.persist(rec);
        ids.put(d.getKey(), STATION + "/" + name);
      }
    } finally {
      s.close();
    }
    return ids::get;
  }
}
