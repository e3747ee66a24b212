/*
 * The read side drains the whole stream into array, and the write side does nothing.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

final class ArrayGetter implements Externalizable {

	byte[] array = null;
	
	public void writeObject(OutputStream oStream) throws Exception {
	}

	public final void readObject(InputStream iStream) throws Exception {
		array = new byte[2048];
		int lastRead = -1, readed = 0;
		do {
			// The buffer starts at 2048 bytes and grows by 1024 whenever a read fills it, until
			// read returns -1. Example: 3000 bytes read as 2048 and then 952 grow it to 3072.
			lastRead = iStream.read(array, readed, array.length - readed);
			if ( readed + lastRead == array.length) { // buffer is full
				byte[] tmp = new byte[array.length + 1024];
				System.arraycopy(array, 0, tmp, 0, array.length);
				readed = array.length;
				array = tmp;
				continue;
			}
			if (lastRead > 0) {
				readed += lastRead;
			} 
		} while (lastRead != -1);
		// trim the buffer to the bytes actually read; nothing read gives an empty array
		byte[] tmp = new byte[readed];
		System.arraycopy(array, 0, tmp, 0, readed);
		array = tmp;
	}
}
