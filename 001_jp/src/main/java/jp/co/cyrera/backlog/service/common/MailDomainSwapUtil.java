/*
 * Rewrites the sender of an outgoing Mail when the space is listed for a SwapDomain and the From
 * address ends in that domain. swap first asks needSwap, which checks the space id list from the
 * container and then the From domain through hasDomain. If no rewrite is needed, the same Mail
 * object comes back. Otherwise a copied Mail gets a new From whose address is taken from Reply-To,
 * or failing that from Return-Path. Either header is skipped when it is itself in yahoo.com or
 * paypal.com, and the original From's personal name is kept.
 */
package jp.co.cyrera.backlog.service.common;

import com.ozacc.mail.Mail;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.InternetAddress;

import jp.co.cyrera.backlog.entity.Space;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * 特定のドメインから送信されたメールの送信元を変換する為のユーティリティクラス
 *
 */
public class MailDomainSwapUtil {

    private static Log LOGGER = LogFactory.getLog(MailDomainSwapUtil.class);

    /**
     * Builds a separate InternetAddress so that later setAddress calls act on it alone. The
     * personal name is copied only when it is non-empty.
     */
    private static InternetAddress newAddress(InternetAddress source) {

        InternetAddress ret = new InternetAddress();
        ret.setAddress(source.getAddress());
        if (StringUtils.isNotEmpty(source.getPersonal())) {
            try {
                ret.setPersonal(source.getPersonal());
            } catch (UnsupportedEncodingException e) {
                // 発生しない
                throw new RuntimeException(e);
            }
        }
        return ret;
    }

    /**
     * 指定したドメインと一致するか
     *
     * @param address
     * @param domains
     * @return
     */
    static final boolean hasDomain(final InternetAddress address,
                                   final String... domains) {
        if (address == null || ArrayUtils.isEmpty(domains)
                || address.getAddress() == null) {
            throw new IllegalArgumentException(
                    "address もしくは domain は共に null 以外の値を指定してください");
        }

        for (String domain : domains) {
            if (StringUtils.isEmpty(domain)) {
                throw new IllegalArgumentException(
                        "domain は null 以外の値を指定してください");
            }
            if (address.getAddress().toLowerCase()
                    .endsWith("@" + domain.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 送信元の変更が必要か否かの判定
     *
     * @param swapDomain
     * @param mail
     * @param space
     * @return 変更が必要な時のみ true
     */
    static boolean needSwap(final SwapDomain swapDomain, final Mail mail,
                            final Space space) {
        // spaceId が一致しない時は処理対象外
        if (space == null) {
            return false;
        }
        // The space id list comes from the container through SwapDomain.getSpaceIds and is checked
        // before the From address.
        if (!swapDomain.getSpaceIds().contains(space.getId())) {
            return false;
        }

        InternetAddress from = mail.getFrom();
        // A Mail without From is left alone rather than passed to hasDomain, which throws on null.
        if (from == null || !hasDomain(from, swapDomain.getDomain())) {
            return false;
        }
        return true;
    }

    /**
     * メールの送信元を変更する
     *
     * @param swapDomain
     * @param mail
     * @param space
     * @return
     */
    public static Mail swap(final SwapDomain swapDomain, final Mail mail,
                            final Space space) {

        if (!needSwap(swapDomain, mail, space)) {
            return mail;
        }

        Mail ret = new Mail(mail);
        // The From set on ret is a fresh address from newAddress, so the address changes below act
        // on that object, not on the one returned by mail.getFrom.
        InternetAddress swapFrom = newAddress(ret.getFrom());
        ret.setFrom(swapFrom);

        // 回避対象 paypal.com / yahoo.com の reply-to ヘッダーは除外
        final InternetAddress replyTo = mail.getReplyTo();
        final InternetAddress returnPath = mail.getReturnPath();
        // Reply-To wins over Return-Path. When both are missing or in the excluded domains, only a
        // warning is logged and ret keeps the original From address.
        if (replyTo != null
                && !hasDomain(replyTo, "yahoo.com", "paypal.com")) {
            swapFrom.setAddress(replyTo.getAddress());
        } else if (returnPath != null
                && !hasDomain(returnPath, "yahoo.com", "paypal.com")) {
            LOGGER.warn("条件に合致する replyTo が見つからなかったため、returnPath を設定します : \n"
                    + mail.toString());
            swapFrom.setAddress(returnPath.getAddress());
        } else {
            LOGGER.warn(swapDomain.getDomain()
                    + " から gmail.com 宛のメールの送信元の変換に失敗しました : \n"
                    + mail.toString());
        }
        return ret;
    }

    /**
     * 変更対象のドメイン、spaceId を定義したクラス
     *
     */
    public enum SwapDomain {
        /**
         * Each constant supplies its domain and the container key for the list of space ids to
         * which the swap applies.
         */
        PAYPAL {
            @Override
            public String getDomain() {
                return "paypal.com";
            }

            @Override
            public List<Integer> getSpaceIds() {
                return getSwapSpaceIds("support.paypalSwapSpaceIds");
            }
        },

        YAHOO {
            @Override
            public String getDomain() {
                return "yahoo.com";
            }

            @Override
            public List<Integer> getSpaceIds() {
                return getSwapSpaceIds("support.yahooSwapSpaceIds");
            }
        };

        /**
         * 変更対象のドメインを返す
         *
         * @return
         */
        public abstract String getDomain();

        /**
         * 変更対象のドメインのメールから対象の spaceId を返す
         *
         * @return spaceId
         */
        public abstract List<Integer> getSpaceIds();

        private static List<Integer> swapSpaceIds = null;

        /**
         * 変換対象の spaceId
         *
         * @return
         */
        @SuppressWarnings("unchecked")
        private static List<Integer> getSwapSpaceIds(final String key) {
            if (swapSpaceIds != null) {
                return swapSpaceIds;
            }

            // The container component under key must be a list of Integer. The loop copies it into
            // a new list, which is wrapped as unmodifiable before it is returned.
            List<Integer> ids = (List<Integer>) SingletonS2ContainerFactory
                    .getContainer().getComponent(key);

            // immutable 化する
            List<Integer> list = new ArrayList<Integer>(1);
            for (Integer id : ids) {
                list.add(id);
            }
            return Collections.unmodifiableList(list);
        }
    }
}
