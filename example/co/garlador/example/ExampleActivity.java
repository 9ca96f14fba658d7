/*
 * Shows a full-screen text board and starts Garlador with the app key and a config aimed at
 * apiUrl. Once the board is laid out, it plays four scripted turns while recording them. Each turn
 * recolours and relabels the board, captures it as a frame and registers a score change. The
 * recording is then stopped, previewed on loop and shared.
 */
package co.garlador.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.RecordingConfig;

/** A game screen that records itself, previews the recording and shares it. */
public class ExampleActivity extends Activity {
  /** The service's address; the runner points it at the stand-in. */
  static String apiUrl;

  Garlador garlador;
  TextView board;
  GifImageView preview;
  /**
   * Set by the service's user id callback and read by ExampleRunner afterwards; volatile so that
   * read sees the latest write.
   */
  volatile String userId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    board = new TextView(this);
    board.setTextSize(48);
    setContentView(board);
    garlador = Garlador.start(this, "play.example.test:example-app",
        new GarladorConfig().customApiUrl(apiUrl).clientName("example"));
    garlador.setOnUserIdReceivedListener(id -> userId = id);
    // Once laid out
    board.post(this::play);
  }

  private void play() {
    int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    garlador.startRecording(board, new RecordingConfig().maxFrames(10).playbackFrameRate(4));
    for (int turn = 0; turn < colors.length; turn++) {
      board.setBackgroundColor(colors[turn]);
      board.setText("Score " + turn);
      garlador.captureFrame(board, null, true);
      garlador.registerScoreChange();
    }
    garlador.stopRecording();
    preview = garlador.renderPreviewOfGif();
    preview.setRepeat(true);
    preview.start();
    garlador.share(this);
  }
}
