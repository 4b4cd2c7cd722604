package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

public final class TenantContextHolder {

    // Bound by the caller's request filter for the current thread
    private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

    public static Tenant getTenant() {
        return TENANT.get();
    }

    public static void setTenant(Tenant tenant) {
        TENANT.set(tenant);
    }
}
