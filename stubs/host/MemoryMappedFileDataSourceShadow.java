/*
 * Stand-in, for the tests and the example only, for a piece of the device that Robolectric lacks:
 * the framework's apk signature check (APK Signature Scheme v2) digests the apk through mmap and a
 * hidden DirectByteBuffer constructor, which a desktop JVM refuses. This shadow reads the same
 * bytes with a FileChannel instead, so getPackageArchiveInfo can report an apk's signatures.
 * robolectric.properties registers it.
 */
package host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MemoryMappedFileDataSourceShadow {
    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(
            @org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object md,
            long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buf = ByteBuffer.allocate(size);
        // The stream is left open: closing it would close the framework's descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buf.hasRemaining() && channel.read(buf, position + buf.position()) > 0) {
        }
        buf.flip();
        Method consume = md.getClass().getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(md, buf);
    }
}
