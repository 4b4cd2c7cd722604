/*
 * Tests the resolver built from an inline adapter config that holds one shared client secret.
 * Tenants flagged multi-realm are expected to get a realm named after their id and their own
 * secret. Other tenants fall back to the configured realm and the shared secret. Further tests
 * cover the tenant bound to the thread context and lookups by id.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import static org.junit.jupiter.api.Assertions.*;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import org.junit.jupiter.api.Test;
import org.keycloak.admin.client.Config;
import org.keycloak.admin.client.Keycloak;

class TenantKeycloakTest {

    /**
     * JUnit builds a new test instance for each test method by default, so every test starts from
     * a fresh resolver with nothing resolved yet, apart from the configured realm.
     */
    private final TenantKeycloak resolver = new TenantKeycloak(("{\"realm\":\"OxyRalronex\","
            + "\"auth-server-url\":\"http://localhost:8080\",\"resource\":\"app\","
            + "\"credentials\":{\"secret\":\"shared\"}}").getBytes());

    private static Tenant multiRealm(String id) {
        var tenant = Tenant.of(id);
        tenant.setMultiRealm(true);
        // The secret is the id plus "-secret", so "acme" gets "acme-secret", which the test at 136
        // checks.
        tenant.setRealmSecret(id + "-secret");
        return tenant;
    }

    /**
     * Reads the admin client's private config field by reflection so the tests can check its
     * realm, client and secret; renaming that field in the library makes this throw
     * NoSuchFieldException.
     */
    private static Config config(Keycloak keycloak) throws Exception {
        var field = Keycloak.class.getDeclaredField("config");
        field.setAccessible(true);
        return (Config) field.get(keycloak);
    }

    @Test
    void defaultTenantIsReadyFromConstruction() throws Exception {
        assertEquals("OxyRalronex", resolver.getKeycloakDeploymentById("OxyRalronex").getRealm());
        assertEquals("OxyRalronex", config(resolver.getKeycloakById("OxyRalronex")).getRealm());
    }

    @Test
    void eachTenantGetsItsOwnDeployment() {
        var acme = resolver.getKeycloakDeployment(multiRealm("acme"));
        var beta = resolver.getKeycloakDeployment(Tenant.of("beta"));
        assertEquals("acme", acme.getRealm());
        assertEquals("OxyRalronex", beta.getRealm());
        // A second, equal Tenant for "acme" must return the very same deployment instance, so
        // repeat lookups reuse it.
        assertSame(acme, resolver.getKeycloakDeployment(multiRealm("acme")));
        // "beta" falls back to the configured realm but still gets its own deployment object,
        // distinct from the one held for that realm's id.
        assertNotSame(beta, resolver.getKeycloakDeploymentById("OxyRalronex"));
    }

    @Test
    void adminClientUsesTheRealmAndSecretOfTheTenant() throws Exception {
        var acme = config(resolver.getKeycloak(multiRealm("acme")));
        var beta = config(resolver.getKeycloak(Tenant.of("beta")));
        assertEquals("acme", acme.getRealm());
        assertEquals("acme-secret", acme.getClientSecret());
        assertEquals("app", acme.getClientId());
        assertEquals("client_credentials", acme.getGrantType());
        assertEquals("OxyRalronex", beta.getRealm());
        assertEquals("shared", beta.getClientSecret());
    }

    @Test
    void currentTenantIsResolvedFromTheContext() {
        // With no tenant bound on this thread, the no-argument forms throw
        // IllegalArgumentException.
        var e = assertThrows(IllegalArgumentException.class, resolver::getKeycloak);
        assertEquals("Tenant não pode ser nulo!", e.getMessage());
        assertThrows(IllegalArgumentException.class, resolver::getKeycloakDeployment);
        TenantContextHolder.setTenant(multiRealm("acme"));
        try {
            assertSame(resolver.getKeycloakDeployment(), resolver.getKeycloakDeploymentById("acme"));
            assertSame(resolver.getKeycloak(), resolver.getKeycloakById("acme"));
        } finally {
            // Unbinding here keeps "acme" from leaking into later tests on the same thread, where
            // it would break the expected exceptions at 145.
            TenantContextHolder.setTenant(null);
        }
    }

    @Test
    void lookupByIdNeedsAResolvedTenant() {
        // "beta" was never resolved on this fresh resolver, so the id lookup throws
        // NullPointerException naming the id; a null id throws IllegalArgumentException instead.
        var e = assertThrows(NullPointerException.class, () -> resolver.getKeycloakById("beta"));
        assertTrue(e.getMessage().contains("beta"));
        e = assertThrows(NullPointerException.class, () -> resolver.getKeycloakDeploymentById("beta"));
        assertTrue(e.getMessage().contains("beta"));
        assertThrows(IllegalArgumentException.class, () -> resolver.getKeycloakById(null));
    }
}
