// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.api.OneFruitEntry: who holds a fruit under One Fruit per World.
package xyz.pixelatedw.mineminenomi.api;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class OneFruitEntry {
    public enum Status { IN_USE, LOST }

    private final ResourceLocation key;
    @Nullable
    private UUID owner;
    private Status status;
    private Date lastUpdate;

    public OneFruitEntry(ResourceLocation key, @Nullable UUID owner, Status status, Date lastUpdate) {
        this.key = key;
        this.owner = owner;
        this.status = status;
        this.lastUpdate = lastUpdate;
    }

    public ResourceLocation getKey() {
        return key;
    }

    public Optional<UUID> getOwner() {
        return Optional.ofNullable(owner);
    }

    public Status getStatus() {
        return status;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void update(@Nullable UUID newOwner, Status newStatus) {
        owner = newOwner;
        status = newStatus;
        lastUpdate = new Date();
    }
}
