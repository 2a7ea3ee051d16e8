// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.data.entity.haki.IHakiData.
package xyz.pixelatedw.mineminenomi.data.entity.haki;

public interface IHakiData {
    int getHakiOveruse();

    void setHakiOveruse(int value);
}
