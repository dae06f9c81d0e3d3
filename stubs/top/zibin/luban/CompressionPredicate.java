// Stand-in for Luban's CompressionPredicate (top.zibin.luban), which no registry serves: says
// which paths are compressed; the others are handed back as they are.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
