package co.garlador.garlador;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends SdkTest {
  @Test
  public void startMakesOneInstanceAndOneSession() throws Exception {
    Garlador garlador = start();
    assertNotNull(garlador);
    assertSame(garlador, start());
    assertTrue(await(() -> service.sessions().size() == 1));
  }
}
