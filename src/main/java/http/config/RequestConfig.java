/*
 * Holds an immutable set of HTTP request options. These cover the proxy, local address, redirect
 * rules, authentication scheme preferences, timeouts and cookie spec, plus flags for
 * expect-continue, stale checks, compression and URI normalization. Values are collected on the
 * nested Builder through chained setters and fixed by build(), which passes them all to the
 * package-private constructor. copy() turns an existing config back into a prefilled Builder, so a
 * variant is made by copying, changing a few setters and building again. DEFAULT is a config built
 * from the Builder's starting values.
 */
package http.config;

import network.ProxyHost;

import java.net.InetAddress;
import java.util.Collection;

public class RequestConfig implements Cloneable {

    /**
     * Mutable collector of option values. Every setter stores one field and returns this for
     * chaining, and nothing is validated, so negative timeouts or redirect counts pass through
     * unchanged.
     */
    public static class Builder {
        private boolean expectContinueEnabled;
        private ProxyHost proxy;
        private InetAddress localAddress;

        private boolean staleCheckEnabled;
        private String cookieSpec;

        /**
         * These initializers make redirects, relative redirects and authentication true; every
         * other field starts at the Java default of false, 0 or null until the constructor body
         * runs.
         */
        private boolean redirectsEnabled = true;
        private boolean relativeRedirectsAllowed = true;
        /**
         * Starts false, so circular redirects are not allowed unless a setter turns them on.
         */
        private boolean circularRedirectsAllowed;
        private int maxRedirects;


        private boolean authenticationEnabled = true;
        /**
         * Held by reference: build() and copy() pass the same collection object on, so later
         * changes to it show in every config that holds it.
         */
        private Collection targetPreferredAuthSchemes;
        private Collection proxyPreferredAuthSchemes;
        private int connectionRequestTimeout;
        private int connectTimeout;
        private int socketTimeout;

        private boolean contentCompressionEnabled;
        private boolean normalizeUri;


        /**
         * Package-private, so code outside http.config obtains a Builder through copy(). Starting
         * values are maxRedirects 50, all three timeouts -1, compression and URI normalization on,
         * and stale checking off.
         */
        Builder() {
            this.staleCheckEnabled = false;
            this.maxRedirects = 50;
            this.connectionRequestTimeout = -1;
            this.connectTimeout = -1;
            this.socketTimeout = -1;
            this.contentCompressionEnabled = true;
            this.normalizeUri = true;
        }

        public RequestConfig build() {
            // Reads every field at call time, so a Builder can be changed and built again; configs
            // built earlier keep their values, apart from any collections they share.
            return new RequestConfig(this.expectContinueEnabled, this.proxy, this.localAddress,
                    this.staleCheckEnabled,  this.cookieSpec, this.redirectsEnabled,
                    this.relativeRedirectsAllowed, this.circularRedirectsAllowed, this.maxRedirects,
                    this.authenticationEnabled, this.targetPreferredAuthSchemes,
                    this.proxyPreferredAuthSchemes, this.connectionRequestTimeout,
                    this.connectTimeout, this.socketTimeout, this.contentCompressionEnabled,
                    this.normalizeUri);
        }

        public Builder setAuthenticationEnabled(final boolean authenticationEnabled) {
            this.authenticationEnabled = authenticationEnabled;
            return this;
        }

        public Builder setCircularRedirectsAllowed(final boolean circularRedirectsAllowed) {
            this.circularRedirectsAllowed = circularRedirectsAllowed;
            return this;
        }

        public Builder setConnectTimeout(final int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setConnectionRequestTimeout(final int connectionRequestTimeout) {
            this.connectionRequestTimeout = connectionRequestTimeout;
            return this;
        }

        public Builder setContentCompressionEnabled(final boolean contentCompressionEnabled) {
            this.contentCompressionEnabled = contentCompressionEnabled;
            return this;
        }

        public Builder setCookieSpec(final String cookieSpec) {
            this.cookieSpec = cookieSpec;
            return this;
        }


        /**
         * Writes the same contentCompressionEnabled field as setContentCompressionEnabled, so
         * whichever of the two is called last wins.
         */
        public Builder setContentCompressionEnabledFlag(final boolean contentCompressionEnabled) {
            this.contentCompressionEnabled = contentCompressionEnabled;
            return this;
        }

        public Builder setExpectContinueEnabled(final boolean expectContinueEnabled) {
            this.expectContinueEnabled = expectContinueEnabled;
            return this;
        }

        public Builder setLocalAddress(final InetAddress localAddress) {
            this.localAddress = localAddress;
            return this;
        }


        /**
         * Stored as given; 0 or a negative count is not rejected here.
         */
        public Builder setMaxRedirects(final int maxRedirects) {
            this.maxRedirects = maxRedirects;
            return this;
        }

        public Builder setNormalizeUri(final boolean normalizeUri) {
            this.normalizeUri = normalizeUri;
            return this;
        }

        public Builder setProxy(final ProxyHost proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder setProxyPreferredAuthSchemes(
                final Collection proxyPreferredAuthSchemes) {
            this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
            return this;
        }

        public Builder setRedirectsEnabled(final boolean redirectsEnabled) {
            this.redirectsEnabled = redirectsEnabled;
            return this;
        }

        public Builder setRelativeRedirectsAllowed(final boolean relativeRedirectsAllowed) {
            this.relativeRedirectsAllowed = relativeRedirectsAllowed;
            return this;
        }

        public Builder setSocketTimeout(final int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder setStaleCheckEnabled(final boolean staleCheckEnabled) {
            this.staleCheckEnabled = staleCheckEnabled;
            return this;
        }

        public Builder setTargetPreferredAuthSchemes(
                final Collection targetPreferredAuthSchemes) {
            this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
            return this;
        }

    }

    /**
     * Built once at class initialization from the Builder's starting values. It has redirects on
     * with a limit of 50, circular redirects off, authentication on, timeouts of -1, compression
     * and normalization on, and a null proxy, local address, cookie spec and scheme lists.
     */
    public static final RequestConfig DEFAULT = new Builder().build();

    /**
     * All fields are final and set only by the constructor, so a config's own values never change
     * after build(); only the objects behind the two collections can still be altered.
     */
    private final boolean expectContinueEnabled;
    private final ProxyHost proxy;
    private final InetAddress localAddress;
    private final boolean staleCheckEnabled;
    private final String cookieSpec;
    private final boolean redirectsEnabled;
    private final boolean relativeRedirectsAllowed;
    private final boolean circularRedirectsAllowed;
    private final int maxRedirects;
    private final boolean authenticationEnabled;
    private final Collection targetPreferredAuthSchemes;
    private final Collection proxyPreferredAuthSchemes;
    private final int connectionRequestTimeout;
    private final int connectTimeout;
    private final int socketTimeout;
    private final boolean contentCompressionEnabled;
    private final boolean normalizeUri;

    /**
     * -1 unless a Builder setter supplied another value; the same holds for the request and socket
     * timeouts.
     */
    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public int getConnectionRequestTimeout() {
        return this.connectionRequestTimeout;
    }

    public String getCookieSpec() {
        return this.cookieSpec;
    }

    public InetAddress getLocalAddress() {
        return this.localAddress;
    }

    /**
     * 50 in DEFAULT and in any config whose Builder never called setMaxRedirects.
     */
    public int getMaxRedirects() {
        return this.maxRedirects;
    }

    public ProxyHost getProxy() {
        return this.proxy;
    }

    public Collection getProxyPreferredAuthSchemes() {
        return this.proxyPreferredAuthSchemes;
    }

    public int getSocketTimeout() {
        return this.socketTimeout;
    }

    public Collection getTargetPreferredAuthSchemes() {
        return this.targetPreferredAuthSchemes;
    }

    public boolean isAuthenticationEnabled() {
        return this.authenticationEnabled;
    }

    public boolean isCircularRedirectsAllowed() {
        return this.circularRedirectsAllowed;
    }

    public boolean isContentCompressionEnabled() {
        return this.contentCompressionEnabled;
    }

    /**
     * Reads the same field as isContentCompressionEnabled, so the two always return the same
     * value.
     */
    public boolean isContentCompressionEnabledAlt() {
        return this.contentCompressionEnabled;
    }

    public boolean isExpectContinueEnabled() {
        return this.expectContinueEnabled;
    }

    public boolean isNormalizeUri() {
        return this.normalizeUri;
    }

    public boolean isRedirectsEnabled() {
        return this.redirectsEnabled;
    }

    public boolean isRelativeRedirectsAllowed() {
        return this.relativeRedirectsAllowed;
    }


    public boolean isStaleCheckEnabled() {
        return this.staleCheckEnabled;
    }

    /**
     * Called by Builder.build(), which passes the values positionally, so the parameter order here
     * must match the argument order there. Swapping two adjacent booleans or ints would still
     * compile but would mix options up.
     */
    RequestConfig(final boolean expectContinueEnabled,
                  final ProxyHost proxy, final InetAddress localAddress,
                  final boolean staleCheckEnabled,
                  final String cookieSpec,
                  final boolean redirectsEnabled,
                  final boolean relativeRedirectsAllowed,
                  final boolean circularRedirectsAllowed,
                  final int maxRedirects,
                  final boolean authenticationEnabled,
                  final Collection targetPreferredAuthSchemes,
                  final Collection proxyPreferredAuthSchemes,
                  final int connectionRequestTimeout,
                  final int connectTimeout,
                  final int socketTimeout,
                  final boolean contentCompressionEnabled,
                  final boolean normalizeUri) {
        super();
        this.expectContinueEnabled = expectContinueEnabled;
        this.proxy = proxy;
        this.localAddress = localAddress;
        this.staleCheckEnabled = staleCheckEnabled;
        this.cookieSpec = cookieSpec;
        this.redirectsEnabled = redirectsEnabled;
        this.relativeRedirectsAllowed = relativeRedirectsAllowed;
        this.circularRedirectsAllowed = circularRedirectsAllowed;
        this.maxRedirects = maxRedirects;
        this.authenticationEnabled = authenticationEnabled;
        this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
        this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.contentCompressionEnabled = contentCompressionEnabled;
        this.normalizeUri = normalizeUri;
    }

    /**
     * Object.clone() copies the fields one for one, so the proxy, address and collections are
     * shared with the original rather than duplicated. Because the class implements Cloneable,
     * super.clone() does not throw here.
     */
    @Override
    protected RequestConfig clone() throws CloneNotSupportedException {
        return (RequestConfig) super.clone();
    }

    /**
     * Each getter feeds the matching setter, so the Builder starts with exactly the given config's
     * values; config must not be null. The compression flag is set twice, once through each of the
     * two setters for that one field, and ends at the same value.
     */
    public static Builder copy(final RequestConfig config) {
        return new Builder()
                .setExpectContinueEnabled(config.isExpectContinueEnabled())
                .setProxy(config.getProxy()).setLocalAddress(config.getLocalAddress())
                .setStaleCheckEnabled(config.isStaleCheckEnabled())
                .setCookieSpec(config.getCookieSpec())
                .setRedirectsEnabled(config.isRedirectsEnabled())
                .setRelativeRedirectsAllowed(config.isRelativeRedirectsAllowed())
                .setCircularRedirectsAllowed(config.isCircularRedirectsAllowed())
                .setMaxRedirects(config.getMaxRedirects())
                .setAuthenticationEnabled(config.isAuthenticationEnabled())
                .setTargetPreferredAuthSchemes(config.getTargetPreferredAuthSchemes())
                .setProxyPreferredAuthSchemes(config.getProxyPreferredAuthSchemes())
                .setConnectionRequestTimeout(config.getConnectionRequestTimeout())
                .setConnectTimeout(config.getConnectTimeout())
                .setSocketTimeout(config.getSocketTimeout())
                .setContentCompressionEnabledFlag(config.isContentCompressionEnabledAlt())
                .setContentCompressionEnabled(config.isContentCompressionEnabled())
                .setNormalizeUri(config.isNormalizeUri());
    }


    @Override
    public String toString() {
        // Builds a bracketed list of name=value pairs; a null proxy, address, cookie spec or
        // scheme list prints as "null".
        return "["
                + "expectContinueEnabled=" + expectContinueEnabled
                + ", proxy=" + proxy
                + ", localAddress=" + localAddress
                + ", cookieSpec=" + cookieSpec
                + ", redirectsEnabled=" + redirectsEnabled
                + ", relativeRedirectsAllowed=" + relativeRedirectsAllowed
                + ", maxRedirects=" + maxRedirects
                + ", circularRedirectsAllowed=" + circularRedirectsAllowed
                + ", authenticationEnabled=" + authenticationEnabled
                + ", targetPreferredAuthSchemes=" + targetPreferredAuthSchemes
                + ", proxyPreferredAuthSchemes=" + proxyPreferredAuthSchemes
                + ", connectionRequestTimeout=" + connectionRequestTimeout
                + ", connectTimeout=" + connectTimeout
                + ", socketTimeout=" + socketTimeout
                + ", contentCompressionEnabled=" + contentCompressionEnabled
                + ", normalizeUri=" + normalizeUri
                + "]";
    }

}
