// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.init.ModValues: every Devil Fruit item.
package xyz.pixelatedw.mineminenomi.init;

import java.util.ArrayList;
import java.util.List;

import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public final class ModValues {
    public static final List<AkumaNoMiItem> DEVIL_FRUITS = new ArrayList<>();

    private ModValues() {
    }
}
