// Stand-in for the Bukkit/Paper server API: the source of a hit (type, causing and direct entity).
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public class DamageSource {
    /**
     * The type is stored but has no getter here, unlike Bukkit's getDamageType.
     */
    private final DamageType damageType;
    private final Entity causingEntity;
    private final Entity directEntity;

    private DamageSource(DamageType damageType, Entity causingEntity, Entity directEntity) {
        this.damageType = damageType;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    public static Builder builder(DamageType damageType) {
        return new Builder(damageType);
    }

    public Entity getCausingEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public static class Builder {
        private final DamageType damageType;
        private Entity causingEntity;
        private Entity directEntity;

        private Builder(DamageType damageType) {
            this.damageType = damageType;
        }

        public Builder withCausingEntity(Entity entity) {
            this.causingEntity = entity;
            return this;
        }

        public Builder withDirectEntity(Entity entity) {
            this.directEntity = entity;
            return this;
        }

        public DamageSource build() {
            return new DamageSource(damageType, causingEntity, directEntity);
        }
    }
}
