package kd.fi.bcm.formplugin.model.transfer;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Progress of a model transfer as the transfer page shows it: a percentage (-1 = stopped with an
 * error) and a message, kept in the page cache of the page that started the transfer. A transfer
 * run without a page (the remote import service) keeps no progress.
 */
public class ModelTransferProgress implements Serializable {

    private static final long serialVersionUID = 1L;

    /** page cache key of the progress */
    public static final String CACHE_KEY = "model_transfer_progress";

    private final int percent;

    private final String message;

    public ModelTransferProgress(int percent, String message) {
        this.percent = percent;
        this.message = message;
    }

    public int getPercent() {
        return percent;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Puts this progress into the page's cache; nothing without a page.
     */
    public void cache(IFormView view) {
        if (view == null) {
            return;
        }
        IPageCache pageCache = view.getPageCache();
        if (pageCache == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("percent", percent);
        json.put("message", message);
        pageCache.put(CACHE_KEY, json.toJSONString());
    }

    /**
     * The progress last put into the page's cache, or null.
     */
    public static ModelTransferProgress fromCache(IFormView view) {
        if (view == null || view.getPageCache() == null) {
            return null;
        }
        String text = view.getPageCache().get(CACHE_KEY);
        if (text == null || text.isEmpty()) {
            return null;
        }
        JSONObject json = JSONObject.parseObject(text);
        return new ModelTransferProgress(json.getIntValue("percent"), json.getString("message"));
    }
}
