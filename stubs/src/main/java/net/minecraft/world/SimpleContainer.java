// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: a fixed number of slots, saved with "Slot" bytes.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // The stack is stored as given, unlike Minecraft, which also trims it to the container's
        // stack limit and calls setChanged.
        items[slot] = stack;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = items[slot];
        items[slot] = ItemStack.f_41583_;
        return stack;
    }

    @Override
    public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (!items[i].m_41619_()) {
                CompoundTag entry = items[i].m_41739_(new CompoundTag());
                entry.m_128344_("Slot", (byte) i);
                list.add(entry);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < items.length) {
                items[slot] = ItemStack.m_41712_(entry);
            }
        }
    }
}
