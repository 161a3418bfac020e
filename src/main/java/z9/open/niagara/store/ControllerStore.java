package z9.open.niagara.store;

import z9.spcore.proto.SpCoreProto;

/** Takes the access-control data a controller is sent as DB_CHANGE messages. */
public interface ControllerStore {

  /** Applies one DB_CHANGE. */
  void apply(SpCoreProto.DbChange dbChange) throws Exception;

  /** Binds the lookup of door unids to the doors of this station. */
  void bindDoorResolver(DoorResolver resolver);
}
