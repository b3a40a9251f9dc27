/*
 * Declares per-space remote address lists with retrieval, creation and validation of a client
 * address string. Both validate overloads signal rejection by throwing the checked
 * InvalidRemoteAddressException.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.RemoteAddress;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.servlet.filters.InvalidRemoteAddressException;

public interface RemoteAddressService {
    List<RemoteAddress> getRemoteAddress(Integer spaceId);

    void createRemoteAddress(Integer spaceId, List<RemoteAddress> remoteAddresses);

    /**
     * One overload loads the list for a Space, and the other checks against a list the caller
     * supplies.
     */
    void validate(Space space, String clientAddress) throws InvalidRemoteAddressException;

    void validate(List<RemoteAddress> remoteAddresses, String clientAddress) throws InvalidRemoteAddressException;
}
