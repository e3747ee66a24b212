package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read the complete input stream into the byte[].
 */
final class ArrayGetter implements Externalizable
{
    byte[] array = null;
    
    public void writeObject(OutputStream oStream) throws Exception {
    }
    
    public final void readObject(InputStream iStream) throws Exception {
        array = new byte[2048];
        int read = -1;            
        int pos = 0;      
        
        do {
            read = iStream.read(array, pos,array.length - pos);
            // Growth is triggered when this read filled the buffer exactly; the buffer then grows
            // by 1024 and pos jumps to the old length.
            if(pos + read == array.length) {
                //need more room                
                byte[] tmp = new byte[array.length + 1024];
                System.arraycopy(array,0,tmp,0,array.length);
                pos = array.length;
                array = tmp;                
                //read again
            } else if(read > 0) {
                //read 'read' bytes
                pos +=read;
            }        
        } while(read != -1);
        
        // Trim to the bytes read; none read gives an empty array
        byte[] tmp = new byte[pos];
        System.arraycopy(array,0,tmp,0,pos);
        array = tmp;
    }    
}
