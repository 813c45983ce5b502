package com.talrero.is.vault.spi;

/**
 * The constants of the vault SPI that its helpers share by implementing this interface; the
 * server's own code reads none of them.
 */
public interface VaultConstants {
}
