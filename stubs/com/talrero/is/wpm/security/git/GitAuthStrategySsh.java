// Stand-in for the maker's package manager (WPM) library: git sign-in over SSH with a private key file (and its passphrase), through JGit's Apache MINA SSH transport; the host's key is taken without a known-hosts check.
package com.talrero.is.wpm.security.git;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.util.List;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.transport.sshd.ServerKeyDatabase;
import org.eclipse.jgit.transport.sshd.SshdSessionFactoryBuilder;

public class GitAuthStrategySsh implements GitAuthStrategy {
	private static final ServerKeyDatabase ANY_HOST = new ServerKeyDatabase() {
		public List<PublicKey> lookup(String connectAddress, InetSocketAddress remoteAddress, Configuration config) {
			return List.of();
		}

		public boolean accept(String connectAddress, InetSocketAddress remoteAddress, PublicKey serverKey, Configuration config,
				CredentialsProvider provider) {
			return true;
		}
	};

	private final String passphrase;
	private final SshSessionFactory sessionFactory;

	public GitAuthStrategySsh(File privateKey, String passphrase) {
		this.passphrase = passphrase;
		File keyDir = privateKey.getAbsoluteFile().getParentFile();
		this.sessionFactory = new SshdSessionFactoryBuilder().setHomeDirectory(keyDir).setSshDirectory(keyDir)
				.setPreferredAuthentications("publickey").setConfigFile(sshDir -> null)
				.setDefaultIdentities(sshDir -> List.of(privateKey.toPath())).setServerKeyDatabase((home, sshDir) -> ANY_HOST).build(null);
	}

	/** Answers the key's passphrase when the transport asks for it. */
	public CredentialsProvider getCredentialsProvider() {
		return new UsernamePasswordCredentialsProvider("git", passphrase == null ? "" : passphrase);
	}

	public TransportConfigCallback getTransportConfigCallback() {
		return transport -> {
			if (transport instanceof SshTransport) {
				((SshTransport) transport).setSshSessionFactory(sessionFactory);
			}
		};
	}
}
