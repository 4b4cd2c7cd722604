/*
 * Declares lookups of a Keycloak admin client and an adapter deployment for a tenant, given either
 * the tenant itself, its id, or no argument.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import br.com.ralronex.multitenant.domain.Tenant;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.admin.client.Keycloak;

public interface KeycloakResolver {

    Keycloak getKeycloak();

    Keycloak getKeycloak(Tenant tenant);

    KeycloakDeployment getKeycloakDeployment();

    KeycloakDeployment getKeycloakDeployment(Tenant tenant);

    Keycloak getKeycloakById(String tenantId);

    KeycloakDeployment getKeycloakDeploymentById(String tenantId);
}
