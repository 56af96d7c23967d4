/*
 * Stand-in for the outside encryption library of com.junglesystem.www, which can't be had here:
 * the DES cipher of the font packs, on the JDK's own DES (ECB, PKCS5 padding). The key is the
 * given text's first 8 bytes; a shorter key is refused with an IOException. As the library's
 * stream does on the phone, and unlike the JDK's CipherOutputStream, the stream's close() throws
 * an IOException when the cipher's final block fails (a wrong key); a second close() does nothing.
 */
package com.junglesystem.www.encryption;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESEncryption {
	private final SecretKey mKey;

	private DESEncryption(SecretKey _key) {
		mKey = _key;
	}

	public static DESEncryption getInstance(char[] _key) throws IOException {
		try {
			DESKeySpec spec = new DESKeySpec(new String(_key).getBytes("UTF-8"));
			return new DESEncryption(SecretKeyFactory.getInstance("DES").generateSecret(spec));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public Cipher getCipher(int _mode) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(_mode, mKey);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public CipherOutputStream getCipherOutputStream(OutputStream _out, Cipher _cipher) {
		return new FinalBlockStream(_out, _cipher);
	}

	private static class FinalBlockStream extends CipherOutputStream {
		private final Cipher mCipher;
		private boolean mClosed;

		FinalBlockStream(OutputStream _out, Cipher _cipher) {
			super(_out, _cipher);
			mCipher = _cipher;
		}

		@Override
		public void write(int _b) throws IOException {
			write(new byte[] { (byte) _b }, 0, 1);
		}

		@Override
		public void write(byte[] _b, int _off, int _len) throws IOException {
			byte[] block = mCipher.update(_b, _off, _len);
			if (block != null) out.write(block);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			if (mClosed) return;
			mClosed = true;
			try {
				out.write(mCipher.doFinal());
			} catch (GeneralSecurityException e) {
				throw new IOException("final block failed: " + e.getMessage(), e);
			} finally {
				out.close();
			}
		}
	}
}
