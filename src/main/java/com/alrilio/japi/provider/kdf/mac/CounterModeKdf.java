package com.alrilio.japi.provider.kdf.mac;

public class CounterModeKdf implements KeyDerivation {
	protected final Prf prf;

	public CounterModeKdf(String algorithm) {
		prf = new MacPrf(algorithm);
	}

	public byte[] derive(byte[] password, byte[] salt, int iterations, int derivedKeyLength) {
		// Initialize the pseudo-random function
		prf.init(password);

		// Determine derived key length, fall-back to PRF MAC length when a
		// non-positive length is specified
		if (derivedKeyLength <= 0) {
			derivedKeyLength = prf.getMacLength();
		}

		// Delegate to internal deriveBlocks method
		return deriveBlocks(prf, salt, iterations, derivedKeyLength);
	}

	protected byte[] deriveBlocks(Prf prf, byte[] salt, int iterations, int derivedKeyLength) {
		// Treat a null salt as an empty salt
		if (salt == null) {
			salt = new byte[0];
		}

		// Determine number of blocks and size of last block
		final int blockLength = prf.getMacLength();
		final int blocks = blocksNeeded(derivedKeyLength, blockLength);

		// Derive the blocks into blockDerived
		final int lastBlockLength = derivedKeyLength - (blocks - 1) * blockLength;
		int blockOffset = 0;
		final byte[] blockDerived = new byte[blocks * blockLength];
		for (int i = 1; i <= blocks; i++) {
			deriveBlock(blockDerived, blockOffset, prf, salt, iterations, i);
			blockOffset += blockLength;
		}

		if (lastBlockLength < blockLength) {
			final byte[] derived = new byte[derivedKeyLength];
			System.arraycopy(blockDerived, 0, derived, 0, derivedKeyLength);

			return derived;
		} else {
			return blockDerived;
		}

	}

	protected int blocksNeeded(final int keyLength, final int macLength) {
		final int extra = keyLength % macLength > 0 ? 1 : 0;
		return keyLength / macLength + extra;
	}

	protected void deriveBlock(byte[] blockDerived, int blockOffset, Prf prf, byte[] salt, int iterations, int i) {
		final int blockLength = prf.getMacLength();
		final byte[] block = new byte[blockLength];

		// Handle the counter
		byte[] counter = new byte[salt.length + 4];
		System.arraycopy(salt, 0, counter, 0, salt.length);
		writeInt(counter, salt.length, i);

		// Derive the block; each round feeds the previous output back into the PRF
		for (int j = 0; j < iterations; j++) {
			counter = prf.doFinal(counter);
			xorInto(block, counter);
		}

		// Append the block to the array of blocks
		System.arraycopy(block, 0, blockDerived, blockOffset, blockLength);
	}

	protected void xorInto(final byte[] a, final byte[] b) {
		for (int i = 0; i < a.length; i++) {
			a[i] ^= b[i];
		}
	}

	protected void writeInt(final byte[] a, final int offset, final int i) {
		a[offset + 0] = (byte) (i / 0x1000000);
		a[offset + 1] = (byte) (i / 0x10000);
		a[offset + 2] = (byte) (i / 0x100);
		a[offset + 3] = (byte) (i);
	}
}
