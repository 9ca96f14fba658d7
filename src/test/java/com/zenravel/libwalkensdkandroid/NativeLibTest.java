package com.zenravel.libwalkensdkandroid;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeLibTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void makeAuthTokenFollowsCertificateFiles() throws Exception {
    NativeLib lib = new NativeLib();
    Path dir = tmp.newFolder("certs").toPath();
    assertEquals("", lib.makeAuth(dir.toString()));
    assertEquals("", lib.makeAuth(dir.resolve("missing").toString()));
    Files.write(dir.resolve("a.pem"), new byte[] {1, 2});
    Files.write(dir.resolve("b.pem"), new byte[] {3});
    String token = lib.makeAuth(dir.toString());
    assertTrue(token, token.matches("walken-2-[0-9a-f]{8}"));
    assertEquals(token, lib.makeAuth(dir.toString()));
    Files.write(dir.resolve("b.pem"), new byte[] {4});
    assertNotEquals(token, lib.makeAuth(dir.toString()));
  }
}
