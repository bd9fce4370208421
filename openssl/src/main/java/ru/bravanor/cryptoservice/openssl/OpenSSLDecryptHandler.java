/*
 * Holds the native decryption context from InitDecrypt; releaseDecrypt skips handlers whose ctx is
 * zero.
 */
package ru.bravanor.cryptoservice.openssl;

import ru.bravanor.cryptoservice.DecryptHandler;

class OpenSSLDecryptHandler extends DecryptHandler {
	private long ctx;
	
	OpenSSLDecryptHandler() {}
	
	OpenSSLDecryptHandler(long ctx) {this.ctx = ctx;}
	
	public long getCtx() {return ctx;}
	
	public void setCtx(long ctx) {this.ctx = ctx;}
}
