/*
 * Extends EncryptHandler with a long context value, which is 0 unless given to the constructor and
 * can be replaced later.
 */
package ru.bravanor.cryptoservice.openssl;

import ru.bravanor.cryptoservice.EncryptHandler;

class OpenSSLEncryptHandler extends EncryptHandler {
	private long ctx;
	
	OpenSSLEncryptHandler(int count) {
		super(count);
		this.ctx = 0;
	}
	
	OpenSSLEncryptHandler(int count, long ctx) {
		super(count);
		this.ctx = ctx;
	}
	
	public long getCtx() {
		return ctx;
	}
	
	public void setCtx(long ctx) {
		this.ctx = ctx;
	}
	
}
