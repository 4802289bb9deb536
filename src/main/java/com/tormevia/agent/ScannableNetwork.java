/*
 * Turns an interface address into the host addresses of its subnet. The factory accepts only
 * site-local addresses with at most 12 host bits; the constructor clears the host bits to get the
 * network base, keeping bytes before the last four as a fixed prefix and the last four as an
 * unsigned long. scannableAddresses then counts up from base + 1, rebuilding each address from
 * prefix and low bytes.
 */
package com.tormevia.agent;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;

public class ScannableNetwork {
    
    /**
     * 12 host bits allow at most 2^12 - 2 = 4094 addresses, which is an IPv4 /20.
     */
    public static final int MAXIMUM_UNMASKED_BITS = 12;
    
    public static long addrLowBytes2Long(byte[] addr_bytes) {
        long addr_long = 0;
        for (int i = addr_bytes.length - 4; i < addr_bytes.length; i++) {
            addr_long = addr_long << 8;
            addr_long = addr_long | (addr_bytes[i] & 0xFF);
        }
        return addr_long;
    }
    
    /**
     * Bytes before the last four, such as the first 12 of a 16-byte IPv6 address; null for a
     * 4-byte address.
     */
    public static byte[] addrHighBytesExtract(byte[] addr_bytes) {
        byte[] high_order_bytes = null;
        if (addr_bytes.length > 4) {
            high_order_bytes = new byte[addr_bytes.length - 4];
            for (int i = 0; i < addr_bytes.length - 4; i++) {
                high_order_bytes[i] = addr_bytes[i];
            }
        }
        return high_order_bytes;
    }
    
    public static byte[] addrLong2LowBytes(long addr_long) {
        byte[] addr_bytes = new byte[4];
        for (int i = 3; i >= 0; i--) {
            addr_bytes[i] = (byte) (addr_long & 0xFF);
            addr_long = addr_long / 0x100;
        }
        return addr_bytes;
    }
    
    /**
     * Places the first argument's bytes before the second's. When either is null the other array
     * itself is returned, and null when both are.
     */
    public static byte[] byteConcat(byte[] lowBytes, byte[] highBytes) {
        byte[] result = highBytes;
        if (lowBytes != null) {
            if (highBytes == null) {
                result = lowBytes;
            } else {
                result = new byte[lowBytes.length + highBytes.length];
                int j;
                for (j = 0; j < lowBytes.length; j++) {
                    result[        j     ] = lowBytes [j];
                }
                for (j = 0; j < highBytes.length; j++) {
                    result[j + lowBytes.length] = highBytes[j];
                }
            }
        }
        return result;
    }
    
    private final InterfaceAddress basis;
    private final byte[]           highBytes;
    private final long             base;
    
    private ScannableNetwork(InterfaceAddress basis) {
        this.basis = basis;
        int unmaskedBits = this.basis.getAddress().getAddress().length * 8
                - this.basis.getNetworkPrefixLength();
        byte[] baseBytes = this.basis.getAddress().getAddress();
        int tempUnmaskedBits = unmaskedBits;
        int tempOffset = baseBytes.length - 1;
        while (tempUnmaskedBits >= 8) {
            baseBytes[tempOffset] = 0;
            tempUnmaskedBits -= 8;
            tempOffset -= 1;
        }
        switch (tempUnmaskedBits) {
            case 7:
                baseBytes[tempOffset] &= 0x80;
                break;
            case 6:
                baseBytes[tempOffset] &= 0xC0;
                break;
            case 5:
                baseBytes[tempOffset] &= 0xE0;
                break;
            case 4:
                baseBytes[tempOffset] &= 0xF0;
                break;
            case 3:
                baseBytes[tempOffset] &= 0xF8;
                break;
            case 2:
                baseBytes[tempOffset] &= 0xFC;
                break;
            case 1:
                baseBytes[tempOffset] &= 0xFE;
                break;
            // No leftover bits means the prefix ends on a byte boundary, so nothing more is
            // cleared.
            default:
                break;
        }
        highBytes = addrHighBytesExtract(baseBytes);
        base = addrLowBytes2Long(baseBytes);
    }
    
    public InetAddress[] scannableAddresses() {
        // Network and broadcast addresses are excluded: a /24 gives 2^8 - 2 = 254 addresses,
        // base+1 through base+254. The host bits count from the address's own length, and a
        // network with no host addresses (/31, /32) gives none.
        final int addressCount = Math.max(0, (int) (Math.pow(2d, this.basis.getAddress().getAddress().length * 8 - this.basis.getNetworkPrefixLength()) - 2));
        InetAddress[] addresses = new InetAddress[addressCount];
        for (int i = 0; i < addressCount; i++) {
            try {
                // The prefix bytes go first; an IPv4 network has a null prefix and gets the four
                // low bytes alone.
                byte[] tempBinaryAddr = byteConcat(this.highBytes,
                        addrLong2LowBytes(this.base + 1 + i));
                InetAddress tempAddr = InetAddress.getByAddress(tempBinaryAddr);
                // Each generated address is checked again as site-local, and either that failure
                // or a rejected byte length comes out as a RuntimeException.
                if (tempAddr.isSiteLocalAddress()) {
                    addresses[i] = tempAddr;
                } else {
                    throw new UnscannableAddressException(tempAddr);
                }
            } catch (UnknownHostException e) {
                // bad IP length just happened, address gen must be broken!
                throw new RuntimeException("Invalid address generated during");
            } catch (UnscannableAddressException e) {
                // non-local address generated, address gen must be broken!
                throw new RuntimeException("Invalid address generated during");
            }
        }
        return addresses;
    }
    
    public static ScannableNetwork newScannableNetwork(InterfaceAddress basis)
            throws UnscannableAddressException, InsufficientNetmaskException {
        if ((basis.getAddress().getAddress().length * 8
                - basis.getNetworkPrefixLength()) > MAXIMUM_UNMASKED_BITS) {
            throw new InsufficientNetmaskException(basis.getNetworkPrefixLength());
        } else if (!basis.getAddress().isSiteLocalAddress()) {
            throw new UnscannableAddressException(basis.getAddress());
        } else {
            return new ScannableNetwork(basis);
        }
    }
    
    public static class UnscannableAddressException extends Exception {

        private static final long serialVersionUID = 925305644503355604L;

        public final InetAddress addr;
        
        public UnscannableAddressException(InetAddress addr) {
            this.addr = addr;
        }
        
        @Override
        public String getMessage() {
            return "Address is not in private scannable range: "
                    .concat(addr.toString());
        }
        
    }
    
    public static class InsufficientNetmaskException extends Exception {
        
        private static final long serialVersionUID = -1701495632871834162L;
        
        /**
         * The rejected network prefix length, not a dotted mask.
         */
        public final short netmask;

        public InsufficientNetmaskException(short netmask) {
            this.netmask = netmask;
        }
        
        @Override
        public String getMessage() {
            return "Subnet is too large (i.e. netmask is too small) to be considered safe: "
                    .concat(Integer.toString(netmask));
        }
        
    }
    
}
