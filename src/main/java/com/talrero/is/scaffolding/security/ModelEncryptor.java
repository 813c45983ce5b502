package com.talrero.is.scaffolding.security;

import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.sc.WmSecureString;
import com.wm.util.CipherUtil;

import javax.crypto.spec.SecretKeySpec;

public class ModelEncryptor {


  private final SecretKeySpec destinationSpec;

  private final AgentFileSystem fileSystem;

  public ModelEncryptor(WmSecureString destinationSecret) {
    // The key spec is built once here from the secret's bytes and kept for this instance's
    // lifetime.
    destinationSpec = CipherUtil.constructSecretKeySpec(destinationSecret.toByteArray());
    // Uses the default agent file system, not one passed in by the caller.
    fileSystem = AgentFileSystem.defaultAgentFilesystem();
  }

  /**
   * Re-encryption of existing models; currently performs no work
   */
  public void reencryptModels() throws ModelEncryptException {
  }
}
