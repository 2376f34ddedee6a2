/*
 * Realm model pairing a string id with an int action code. The public getters and setters go
 * through the realmGet$ and realmSet$ accessors so that a Realm proxy subclass can redirect them
 * to managed storage. The constructor assigns the fields directly.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import io.realm.QueueEntityRealmProxyInterface;
import io.realm.RealmObject;

public class QueueEntity extends RealmObject implements QueueEntityRealmProxyInterface {
    private String id;
    private int action;

    public QueueEntity() {
    }

    public QueueEntity(String uuId, int action) {
        this.id = uuId;
        this.action = action;
    }

    public int getAction() {
        return realmGet$action();
    }

    public void setAction(int action) {
        realmSet$action(action);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    @Override
    public int realmGet$action() {
        return action;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$action(int action) {
        this.action = action;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }
}
