/*
 * Resolves, per tenant, a Keycloak adapter deployment and an admin client, both built from one
 * shared configuration file held as bytes. Both are cached in concurrent maps keyed by tenant id,
 * and the no-argument methods take the tenant from TenantContextHolder. Lookups by Tenant create
 * missing entries, while lookups by id only read the caches. A client is always built from its
 * tenant's deployment, so the deployment is resolved first.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.io.ByteArrayInputStream;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.springframework.util.Assert;

@Slf4j
public class TenantKeycloak implements KeycloakResolver {

    /**
     * Kept as bytes so each build can read a fresh ByteArrayInputStream, since a stream can be
     * consumed only once.
     */
    private final byte[] keycloakConfigurationFile;
    private final ConcurrentHashMap<String, KeycloakDeployment> deployments = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Keycloak> keycloakClients = new ConcurrentHashMap<>();

    public TenantKeycloak(byte[] keycloakConfigurationFile) {
        this.keycloakConfigurationFile = keycloakConfigurationFile;
        // The OxyRalronex tenant is cached at construction, so lookups by its id work before any
        // Tenant-based call.
        var tenantRalronex = Tenant.of("OxyRalronex");
        var deployment = createDeployment(tenantRalronex);
        deployments.put(tenantRalronex.getId(), deployment);
        keycloakClients.put(tenantRalronex.getId(), createKeycloak(deployment, tenantRalronex));
    }

    @Override
    public Keycloak getKeycloak() {
        return getKeycloak(TenantContextHolder.getTenant());
    }

    @Override
    public Keycloak getKeycloak(Tenant tenant) {
        Assert.notNull(tenant, "Tenant não pode ser nulo!");
        // The deployment is resolved and cached before the client, so createKeycloak receives this
        // tenant's realm, server URL and resource name.
        var deployment = getKeycloakDeployment(tenant);
        return keycloakClients.computeIfAbsent(
                        tenant.getId(),
                        id -> createKeycloak(deployment, tenant));
    }

    @Override
    public KeycloakDeployment getKeycloakDeployment() {
        return getKeycloakDeployment(TenantContextHolder.getTenant());
    }

    @Override
    public KeycloakDeployment getKeycloakDeployment(Tenant tenant) {
        Assert.notNull(tenant, "Tenant não pode ser nulo!");
        // Each id is built at most once. A later Tenant with the same id gets the cached
        // deployment, even if its multi-realm flag differs.
        return deployments.computeIfAbsent(tenant.getId(), id -> createDeployment(tenant));
    }

    @Override
    public Keycloak getKeycloakById(String tenantId) {
        Assert.notNull(tenantId, "TenantId não pode ser nulo!");
        // Only reads the cache and never creates an entry. A tenant not yet resolved through
        // getKeycloak(Tenant) throws NullPointerException here. Only OxyRalronex is present from
        // construction.
        return Objects.requireNonNull(
                keycloakClients.get(tenantId),
                "Keycloak não inicializado para o tenant " + tenantId);
    }

    @Override
    public KeycloakDeployment getKeycloakDeploymentById(String tenantId) {
        Assert.notNull(tenantId, "TenantId não pode ser nulo!");
        // Like getKeycloakById, this only reads the cache, so an id not yet cached throws
        // NullPointerException with this message.
        return Objects.requireNonNull(
                deployments.get(tenantId),
                "KeycloakDeployment não inicializado para o tenant " + tenantId);
    }

    private KeycloakDeployment createDeployment(Tenant tenant) {
        var deployment =
                KeycloakDeploymentBuilder.build(new ByteArrayInputStream(keycloakConfigurationFile));
        // Multi-realm tenants get their own realm; all others share the default realm
        deployment.setRealm(tenant.isMultiRealm() ? tenant.getId() : "OxyRalronex");
        return deployment;
    }

    /**
     * Builds a client-credentials client. For a multi-realm tenant "acme", the realm is "acme" and
     * the secret comes from the tenant. Other tenants use the "secret" entry of the configured
     * resource credentials.
     */
    private Keycloak createKeycloak(KeycloakDeployment deployment, Tenant tenant) {
        return KeycloakBuilder.builder()
                .clientId(deployment.getResourceName())
                .clientSecret(
                        tenant.isMultiRealm()
                                ? tenant.getRealmSecret()
                                : deployment
                                        .getResourceCredentials()
                                        .get("secret")
                                        .toString())
                .realm(deployment.getRealm())
                .grantType("client_credentials")
                .serverUrl(deployment.getAuthServerBaseUrl())
                .build();
    }
}
