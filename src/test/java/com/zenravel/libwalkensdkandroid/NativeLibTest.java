/*
 * Checks that NativeLib.makeAuth returns an empty string for an empty folder, and a non-empty one
 * once a .pem file is written into that same folder.
 */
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
  public void makeAuthGivesATokenOnlyForCertificateFiles() throws Exception {
    NativeLib lib = new NativeLib();
    Path dir = tmp.newFolder("certs").toPath();
    assertEquals("", lib.makeAuth(dir.toString()));
    // The two bytes are arbitrary content; the file's presence is what changes between the calls.
    Files.write(dir.resolve("a.pem"), new byte[] {1, 2});
    assertNotEquals("", lib.makeAuth(dir.toString()));
  }
}
