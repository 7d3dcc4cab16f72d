/*
 * Downloads url into file. parseNetworkResponse runs on Volley's worker thread and writes the
 * whole body in one go, replacing any earlier file.
 */
package cn.dorlera.sdk_core.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 下载文件的请求：应答内容写入file，成功时返回该文件
 */
public class FileRequest extends ListenedRequest<File> {

    private final File file;

    public FileRequest(String url, File file, VolleyListener<File> listener) {
        super(Method.GET, url, listener);
        this.file = file;
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(response.data);
            return Response.success(file, null);
        } catch (IOException e) {
            // A write failure becomes a VolleyError, so the listener's error path runs instead of
            // success.
            return Response.error(new VolleyError(e));
        }
    }
}
