/*
 * Stores OAuth dynamic client registration data as an application keychain secret. The companion
 * object serves as the entity type: it gives the base type a name, a constructor from an EID and a
 * serializer, and its new function creates secrets inside a change scope.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.app.keychain.KeychainSecret
import com.jetbrains.app.keychain.KeychainSecretEntityType
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import io.ktor.http.Url
import kotlinx.serialization.json.JsonObject

/**
 * [KeychainSecret] implementation for retrieving and creating [OAuthDynamicClientInformation] secrets which are stored in the application keychain.
 */
public class OAuthDynamicClientInformationSecret(eid: EID) : KeychainSecret<OAuthDynamicClientInformation>(eid, OAuthDynamicClientInformationSecret) {
    /**
     * The class's qualified name is used as the entity type name; the !! cannot fail because the
     * class is named and top-level.
     */
    public companion object: KeychainSecretEntityType<OAuthDynamicClientInformationSecret, OAuthDynamicClientInformation>(OAuthDynamicClientInformationSecret::class.qualifiedName!!, ::OAuthDynamicClientInformationSecret, OAuthDynamicClientInformation.serializer()) {

        /**
         * The context parameter means new can be called only within a database change block.
         */
        context(_: ChangeScope)
        /**
         * The service id includes the authorization server URL, so each server gets its own
         * service id, and the raw JSON is wrapped before storage.
         */
        public fun new(
            authServer: Url,
            clientInformation: JsonObject
        ): OAuthDynamicClientInformationSecret = newSecret(
            storageKey = toolboxStorageKey,
            serviceId = "OAuth Dynamic Client ${authServer}",
            accountId = "",
            secretValue = OAuthDynamicClientInformation(clientInformation)
        )
    }
}
