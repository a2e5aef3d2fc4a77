/*
 * Converts between a list of TlvItem and its byte encoding; Decode accepts only input that splits
 * into whole items.
 */
package com.daltenix;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// 网关命令的 TLV 编码: Tag(2字节) Len(2字节) Value, 大端
public class Tlv {

    public static class TlvItem {
        public int Tag;
        public byte[] Value;
    }

    /**
     * Returns the first item with the tag, or null when none matches or the list is null.
     */
    public static TlvItem GetTlvItem(List<TlvItem> List, int Tag) {
        if (List != null) {
            for (TlvItem Item : List) {
                if (Item.Tag == Tag) {
                    return Item;
                }
            }
        }
        return null;
    }

    public static byte[] Encode(List<TlvItem> List) {
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        for (TlvItem Item : List) {
            // write(int) keeps only the low 8 bits, so each shift-and-write pair emits a
            // big-endian 16-bit field: tag 3 with a 5-byte value starts with 00 03 00 05.
            Out.write(Item.Tag >> 8);
            Out.write(Item.Tag);
            Out.write(Item.Value.length >> 8);
            Out.write(Item.Value.length);
            Out.write(Item.Value, 0, Item.Value.length);
        }
        return Out.toByteArray();
    }

    // 格式错误时返回 null
    public static List<TlvItem> Decode(byte[] Data) {
        List<TlvItem> List = new ArrayList<TlvItem>();
        int i = 0;
        // Each pass needs a full 4-byte header. An empty array gives an empty list, and 1 to 3
        // leftover bytes leave i short of the length, which yields null.
        while (i + 4 <= Data.length) {
            TlvItem Item = new TlvItem();
            Item.Tag = ((Data[i] & 0xFF) << 8) | (Data[i + 1] & 0xFF);
            int Len = ((Data[i + 2] & 0xFF) << 8) | (Data[i + 3] & 0xFF);
            i += 4;
            if (i + Len > Data.length) {
                return null;
            }
            Item.Value = new byte[Len];
            System.arraycopy(Data, i, Item.Value, 0, Len);
            i += Len;
            List.add(Item);
        }
        return i == Data.length ? List : null;
    }
}
