package z9.open.niagara.access;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.baja.sys.Sys;

/** Writes each purge archive as a file in a folder under the station's home. */
public final class StationFilePurgeArchiveSink implements PurgeArchive.Sink {

  /** Folder under the station home that holds the archives. */
  static final String FOLDER = "z9flexPurgeArchives";

  private static File folder() {
    return new File(Sys.getStationHome(), FOLDER);
  }

  @Override
  public String write(String fileName, byte[] content) throws IOException {
    File dir = folder();
    Files.createDirectories(dir.toPath());
    File file = new File(dir, fileName);
    Files.write(file.toPath(), content);
    return file.getPath();
  }

  /** True when an archive of this snapshot fingerprint is in the folder. */
  @Override
  public boolean holds(String fingerprint) {
    String[] names = folder().list();
    if (names == null) return false;
    for (String name : names) {
      if (PurgeArchive.isArchiveOf(name, fingerprint)) return true;
    }
    return false;
  }
}
