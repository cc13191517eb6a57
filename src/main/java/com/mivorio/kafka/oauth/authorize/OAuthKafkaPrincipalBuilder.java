/*
 * Builds principals for incoming connections. A SASL session that uses the OAUTHBEARER mechanism
 * gets an OAuthKafkaPrincipal of type User, named by the SASL authorization id and holding the
 * negotiated token. Every other context is handled by the default builder.
 */
package com.mivorio.kafka.oauth.authorize;

import com.mivorio.kafka.oauth.common.OAuthBearerTokenImpl;

import org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SaslAuthenticationContext;
import org.apache.kafka.common.security.authenticator.DefaultKafkaPrincipalBuilder;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerSaslServer;

public class OAuthKafkaPrincipalBuilder extends DefaultKafkaPrincipalBuilder {

    public OAuthKafkaPrincipalBuilder() {
        super(null, null);
    }

    @Override
    public KafkaPrincipal build(AuthenticationContext context) {
        if(context instanceof SaslAuthenticationContext){
            SaslAuthenticationContext ctx = (SaslAuthenticationContext) context;
            if ("OAUTHBEARER".equals(ctx.server().getMechanismName())) {
                OAuthBearerSaslServer server = (OAuthBearerSaslServer) ctx.server();
                // The negotiated token must be an OAuthBearerTokenImpl; otherwise the cast throws
                // ClassCastException.
                OAuthBearerTokenImpl token = (OAuthBearerTokenImpl) server.getNegotiatedProperty("OAUTHBEARER.token");
                return new OAuthKafkaPrincipal("User", server.getAuthorizationID(), token);
            }
        }
        return super.build(context);
    }
}
