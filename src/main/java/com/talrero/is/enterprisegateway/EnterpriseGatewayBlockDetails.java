/*
 * Records a blocked remote address with its deny type, block length and creation time. The
 * unblocking worker adds blockInterval times 60,000 ms to entryTime to find when a block ends.
 * Equality and hashing use only the address and the deny type.
 */
package com.talrero.is.enterprisegateway;

public class EnterpriseGatewayBlockDetails implements Comparable<EnterpriseGatewayBlockDetails> {

    int blockInterval;
    String remoteAddress;
    String denyType;
    long entryTime;

    public EnterpriseGatewayBlockDetails(int blockInterval, String remoteAddress, String denyType) {       
        // Milliseconds since the epoch at construction; the block's end is measured from here.
        entryTime = System.currentTimeMillis();
        this.blockInterval = blockInterval;
        this.remoteAddress = remoteAddress;
        this.denyType = denyType;
    }
    /**
     * Leaves every field at its default: zero interval and time, null address and type.
     */
    public EnterpriseGatewayBlockDetails(){}
    
	@Override
	public int compareTo(EnterpriseGatewayBlockDetails other) {
		// Whenever other's deny type is GLOBALIP in any case, this object sorts after it, whatever
		// its own type; otherwise the earlier entryTime sorts first.
		if(other.denyType.equalsIgnoreCase("GLOBALIP")){
			// give preference to other object if it is a globalIP.
			return 1;
		}
		return this.entryTime < other.entryTime ? -1 : this.entryTime == other.entryTime ? 0 : 1;	
	}
	
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // blockInterval and entryTime are left out, so a new block for the same address and type
        // equals the old one.
        result = prime * result + ((remoteAddress == null) ? 0 : remoteAddress.hashCode());
        result = prime * result + ((denyType == null) ? 0 : denyType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EnterpriseGatewayBlockDetails other = (EnterpriseGatewayBlockDetails) obj;
        if (remoteAddress == null) {
            if (other.remoteAddress != null)
                return false;
        } else if (!remoteAddress.equals(other.remoteAddress))
            return false;
        if (denyType == null) {
            if (other.denyType != null)
                return false;
        } else if (!denyType.equals(other.denyType))
            return false;
        return true;
    }
}
