// Stand-in for the maker's deployer common library (asset composite descriptions, ACDL): names of the runtimes an asset composite is for.
package com.talrero.deployer.common.acdl;

public final class AcdlConstants {
	private AcdlConstants() {
	}

	/** The application runtimes, each with its namespace. */
	public enum SAGApplicationNs {
		IS("http://namespaces.talrero.com/acdl/IS");

		private final String fullNs;

		SAGApplicationNs(String fullNs) {
			this.fullNs = fullNs;
		}

		public String getFullNs() {
			return fullNs;
		}
	}
}
