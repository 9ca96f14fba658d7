package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;

/** Makes room in a full recording; LATEST, the only strategy, drops the oldest frame. */
class BaseOverflowStrategy {
  static BaseOverflowStrategy create(Context context, OverflowStrategy strategy) {
    return new BaseOverflowStrategy();
  }

  void makeRoom(List<File> frames) {
    Utils.deleteIfExists(frames.remove(0));
  }
}
