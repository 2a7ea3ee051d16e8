// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.api.abilities.IAbility: one ability a player has.
package xyz.pixelatedw.mineminenomi.api.abilities;

public interface IAbility {
    AbilityCore getCore();
}
