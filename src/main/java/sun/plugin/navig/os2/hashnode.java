/*
 * Holds a private copy of one HTTPS reply plus the read position Worker advances as a caller
 * consumes it.
 */
package sun.plugin.navig.os2;

class hashnode {
    private byte httpsReply[];
    private int seek_pos;
    
    /**
     * Copies b element by element, so later changes to the caller's array leave the stored reply
     * unchanged.
     */
    hashnode(byte b[], int offset)
    {
	    httpsReply = new byte[b.length];
	    for (int i = 0; i < httpsReply.length; i++)
	        httpsReply[i] = b[i];
	    seek_pos = offset;
    }
    
    public int get_seek_pos() {
	    Plugin.trace("hashnode.seekpos");
	    return seek_pos;
    }
    public byte[] get_httpsReply() {
	    Plugin.trace("hashnode.get_httpsReply");
	    return httpsReply;
    }
    public int increment_seek_pos(int incr) {
        Plugin.trace("hashnode.increment_seek_pos");
	seek_pos += incr;
	return seek_pos;
    }
}
