/*
 * Reads a Keycloak adapter JSON file named by the first argument, builds one resolver from it,
 * then handles each later argument as a tenant. It binds that tenant to the current thread, as a
 * request filter would, and prints the realm, client and server of the deployment the resolver
 * returns. An argument of the form id=secret marks the tenant as having its own realm, with that
 * secret.
 */
import br.com.ralronex.keycloakmultirealm.resolver.TenantKeycloak;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.nio.file.Files;
import java.nio.file.Path;

// Usage: Example <keycloak.json> <tenant id | tenant id=realm secret>...
public class Example {

    public static void main(String[] args) throws Exception {
        // With no arguments at all, args[0] throws ArrayIndexOutOfBoundsException before anything
        // is read.
        var resolver = new TenantKeycloak(Files.readAllBytes(Path.of(args[0])));
        for (var i = 1; i < args.length; i++) {
            // The limit of 2 keeps a secret that contains '=' whole: "acme=a=b" gives id "acme"
            // and secret "a=b".
            var parts = args[i].split("=", 2);
            var tenant = Tenant.of(parts[0]);
            if (parts.length == 2) {
                tenant.setMultiRealm(true);
                tenant.setRealmSecret(parts[1]);
            }
            // As a request filter would
            TenantContextHolder.setTenant(tenant);
            var deployment = resolver.getKeycloakDeployment();
            resolver.getKeycloak();
            System.out.println(tenant.getId() + " realm=" + deployment.getRealm()
                    + " client=" + deployment.getResourceName()
                    + " server=" + deployment.getAuthServerBaseUrl());
        }
    }
}
