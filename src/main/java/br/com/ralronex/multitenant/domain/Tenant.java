package br.com.ralronex.multitenant.domain;

import lombok.Data;

@Data(staticConstructor = "of")
public class Tenant {

    private final String id;
    // Set by the caller for a tenant with its own realm
    private boolean multiRealm;
    private String realmSecret;
}
