/*
 * Re-encrypts the stored secrets of each package's scaffolding model and each agent's default
 * manifest with one destination secret, writing every model back through the default agent file
 * system. Packages are handled first, then agents, one model at a time.
 */
package com.talrero.is.scaffolding.security;

import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.scaffolding.model.ScaffoldingModel;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.CipherUtil;

import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

public class ModelEncryptor {


  private final SecretKeySpec destinationSpec;

  private final AgentFileSystem fileSystem;

  private final WmSecureString destinationSecret;

  public ModelEncryptor(WmSecureString destinationSecret) {
    this.destinationSecret = destinationSecret;
    // Key spec derived from the destination secret's bytes when the encryptor is built.
    destinationSpec = CipherUtil.constructSecretKeySpec(destinationSecret.toByteArray());
    fileSystem = AgentFileSystem.defaultAgentFilesystem();
  }

  /**
   * Re-encrypts the secrets of every package's scaffolding and every agent manifest with the
   * destination secret, and saves them.
   */
  public void reencryptModels() throws ModelEncryptException {
    try {
      for (String packageName : fileSystem.resolvePackageNames()) {
        ScaffoldingModel scaffolding = fileSystem.loadScaffolding(packageName);
        // Packages or agents with no stored model load as null and are skipped rather than saved.
        if (scaffolding != null) {
          // A fresh library secure string is built from the secret's characters for each model.
          scaffolding.reencryptSecrets(new com.wm.util.security.WmSecureString(destinationSecret.getChars()));
          fileSystem.saveScaffolding(new ScaffoldingData(packageName, scaffolding));
        }
      }
      for (String agentId : fileSystem.resolveAgentIds()) {
        ManifestModel manifest = fileSystem.loadDefaultAgentManifest(agentId);
        if (manifest != null) {
          manifest.reencryptSecrets(new com.wm.util.security.WmSecureString(destinationSecret.getChars()));
          fileSystem.saveDefaultAgentManifest(new ManifestData(agentId, manifest));
        }
      }
    } catch (IOException | ServiceException e) {
      // The first I/O or service failure ends the whole run, while models already saved stay
      // re-encrypted.
      throw new ModelEncryptException(e);
    }
  }
}
