package z9.open.niagara.access;

import com.google.protobuf.TextFormat;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridiumx.accessDriver.BAccessDoor;
import com.tridiumx.accessDriver.BAccessStrike;
import com.tridiumx.entsec.access.BAccessControlService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import z9.open.niagara.example.ApplyDbChangeExample;
import z9.open.niagara.store.DoorResolver;
import z9.open.niagara.store.NiagaraControllerStore;
import z9.spcore.proto.SpCoreProto;

/** A fresh stand-in station with doors 1 (FrontDoor) and 2 (BackDoor), joined as the caller joins it. */
final class TestStation {
  static final String FRONT = ApplyDbChangeExample.STATION + "/FrontDoor";
  static final String BACK = ApplyDbChangeExample.STATION + "/BackDoor";

  final DoorResolver doors = ApplyDbChangeExample.layOutStation(Map.of(1, "FrontDoor", 2, "BackDoor"));
  final OrionAccessStore store;
  NiagaraControllerStore controller;

  TestStation() {
    this(new OrionAccessStore());
  }

  TestStation(OrionAccessStore store) {
    this.store = store;
    restart();
  }

  /** A new controller over the same station, as after a station restart. */
  void restart() {
    controller = new NiagaraControllerStore(new NiagaraWriter(store));
    controller.bindDoorResolver(doors);
  }

  /** Applies a DB_CHANGE given in protobuf text format. */
  void apply(String text) throws Exception {
    SpCoreProto.DbChange.Builder b = SpCoreProto.DbChange.newBuilder();
    TextFormat.merge(text, b);
    controller.apply(b.build());
  }

  /** Applies the example's sample DB_CHANGE. */
  void applySample() throws Exception {
    apply(Files.readString(Path.of("example/sample-dbchange.txtpb")));
  }

  /** A session on the station's access-control database. */
  static OrionSession session() {
    return ((BAccessControlService) Sys.getService(BAccessControlService.TYPE)).createSession(null);
  }

  /** Every row of one record type. */
  @SuppressWarnings("unchecked")
  static <T> List<T> rows(OrionType type) {
    OrionSession s = session();
    List<T> out = new ArrayList<>();
    try {
      OrionCursor c = s.scan(type);
      while (c.next()) out.add((T) c.get());
      c.close();
    } finally {
      s.close();
    }
    return out;
  }

  static BAccessDoor door(String name) {
    return (BAccessDoor) ((BComponent) Sys.getStation().get("Drivers")).get(name);
  }

  static BAccessStrike strike(String name) {
    return door(name).getStrike();
  }

  /** What {@code r} prints to standard output, where the station log goes. */
  static String output(ThrowingRunnable r) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
    try {
      r.run();
    } finally {
      System.setOut(old);
    }
    return buf.toString(StandardCharsets.UTF_8);
  }

  interface ThrowingRunnable {
    void run() throws Exception;
  }
}
