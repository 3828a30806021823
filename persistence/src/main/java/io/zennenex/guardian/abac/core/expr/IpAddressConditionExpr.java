package io.zennenex.guardian.abac.core.expr;

import com.google.common.net.InetAddresses;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * IpAddress / NotIpAddress: whether the request's address lies in one of the values, each an IPv4
 * or IPv6 address or a CIDR range such as 10.0.0.0/8. Only address literals are read, never host
 * names; a request value that is no address lies in no range.
 */
public class IpAddressConditionExpr extends ConditionExpr {

    private final List<BigInteger[]> ranges = new ArrayList<>();

    public IpAddressConditionExpr(String conditionKey, String qualifier, String operator, List<String> values) {
        super(conditionKey, qualifier, operator);
        for (String value : nonNull(values)) {
            String[] parts = value.trim().split("/", 2);
            InetAddress address = InetAddresses.forString(parts[0]);
            int bits = address.getAddress().length * 8;
            int prefix = parts.length == 2 ? Integer.parseInt(parts[1]) : bits;
            BigInteger mask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
            BigInteger first = new BigInteger(1, address.getAddress()).andNot(mask);
            ranges.add(new BigInteger[]{BigInteger.valueOf(bits), first, first.or(mask)});
        }
    }

    @Override
    protected boolean meetsAny(Object requestValue) {
        String text = String.valueOf(requestValue).trim();
        if (!InetAddresses.isInetAddress(text)) {
            return false;
        }
        byte[] bytes = InetAddresses.forString(text).getAddress();
        BigInteger ip = new BigInteger(1, bytes);
        for (BigInteger[] range : ranges) {
            if (range[0].intValue() == bytes.length * 8 && ip.compareTo(range[1]) >= 0 && ip.compareTo(range[2]) <= 0) {
                return true;
            }
        }
        return false;
    }
}
