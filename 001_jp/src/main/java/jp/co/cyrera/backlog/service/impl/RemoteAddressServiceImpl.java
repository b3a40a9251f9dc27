package jp.co.cyrera.backlog.service.impl;

import java.util.Arrays;
import java.util.List;

import jp.co.cyrera.backlog.dao.RemoteAddressDao;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.RemoteAddress;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.RemoteAddressService;
import jp.co.cyrera.backlog.servlet.filters.InvalidRemoteAddressException;

/**
 * Access control by client IPv4 address. An entry is an address with an optional mask, given
 * either dotted ("255.255.255.0") or as a prefix length ("24"); without a mask the address must
 * match exactly. An empty list, or a licence without the remote-address feature, allows every
 * address.
 */
public class RemoteAddressServiceImpl extends BaseService implements RemoteAddressService {

    private RemoteAddressDao remoteAddressDao;

    public void setRemoteAddressDao(RemoteAddressDao remoteAddressDao) {
        this.remoteAddressDao = remoteAddressDao;
    }

    @Override
    public List<RemoteAddress> getRemoteAddress(Integer spaceId) {
        return remoteAddressDao.getRemoteAddressBySpaceId(spaceId);
    }

    /**
     * Replaces the space's list.
     */
    @Override
    public void createRemoteAddress(Integer spaceId, List<RemoteAddress> remoteAddresses) {
        remoteAddressDao.deleteBySpaceId(spaceId);
        for (RemoteAddress remoteAddress : remoteAddresses) {
            remoteAddress.setSpaceId(spaceId);
            remoteAddressDao.insert(remoteAddress);
        }
    }

    @Override
    public void validate(Space space, String clientAddress) throws InvalidRemoteAddressException {
        Licence licence = space.getLicence();
        if (licence != null && !licence.isRemoteAddress()) {
            return;
        }
        validate(getRemoteAddress(space.getId()), clientAddress);
    }

    /**
     * @throws InvalidRemoteAddressException with the message err.remoteaddress.notAllowed (the
     *         client address as its argument) when no entry matches
     */
    @Override
    public void validate(List<RemoteAddress> remoteAddresses, String clientAddress) throws InvalidRemoteAddressException {
        if (remoteAddresses == null || remoteAddresses.isEmpty()) {
            return;
        }
        long client = toLong(clientAddress);
        if (client >= 0) {
            for (RemoteAddress remoteAddress : remoteAddresses) {
                long address = toLong(remoteAddress.getIpAddress());
                long mask = toMask(remoteAddress.getMask());
                if (address >= 0 && mask >= 0 && (address & mask) == (client & mask)) {
                    return;
                }
            }
        }
        throw new InvalidRemoteAddressException(getTextProvider().getText("err.remoteaddress.notAllowed", Arrays.asList(clientAddress)));
    }

    /**
     * @return the IPv4 address as an unsigned 32-bit number, or -1 if it is not one
     */
    static long toLong(String address) {
        if (address == null) {
            return -1;
        }
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return -1;
            }
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    /**
     * A null or empty mask means all 32 bits; -1 for an invalid mask.
     */
    static long toMask(String mask) {
        if (mask == null || mask.trim().length() == 0) {
            return 0xFFFFFFFFL;
        }
        if (mask.trim().matches("[0-9]{1,2}")) {
            int bits = Integer.parseInt(mask.trim());
            return bits > 32 ? -1 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
        }
        return toLong(mask);
    }
}
