/*
 * Provides the HTTP and file-service calls used to move a model to another environment. It can
 * list the target's tenant accounts and log in remotely, first with an app token and then with a
 * user access token. That token is sent as a header when uploading the exported file and when
 * triggering the remote import through the open API. It can also download an uploaded file into
 * the temp directory and turn exceptions into short messages. The JSON request header and the
 * account mapper are shared static state. Failures reach callers as KDBizException carrying a
 * system error code.
 */
package kd.fi.bcm.formplugin.model.transfer;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.TransferMsgUtils;

import org.apache.commons.io.FileUtils;

public class ModelTransferHelper {
    private final static Log LOG = LogFactory.getLog(ModelTransferHelper.class);
    private final static int HTTP_CONN_TIMEOUT = 3000; //3s
    private final static int HTTP_READ_TIMEOUT = 10000; //10s
    private final static  int HTTP_FILEUPLOAD_TIMEOUT=600000;//10min for fileupload

    /**
     * Turns one datacenter JSON object into a (accountId, accountName) pair. It is used for both
     * the full list and the default entry.
     */
    private volatile static Function<Map<String, Object>, Pair<String, String>> toAccountInfo = x -> new Pair(x.get("accountId"), x.get("accountName"));

    /**
     * Filled once in the static block. It is only sent with the JSON POSTs for the app token and
     * the login.
     */
    private static Map<String, String> REST_HEADER = new HashMap<>(8);
    static {
        REST_HEADER.put("Content-Type", "application/json");
    }


    /**
     * 获取当前租户的租户名称
     */
    public static String getCurrentSiteAccountName() {
        // Looks up the current account id among the accounts served at the client context path and
        // returns its name. A failed request, a parse error or no match all give "".
        try {
            List<Pair<String, String>> accounts = listSiteAccounts(RequestContext.get().getClientFullContextPath());
            String curAccountId = RequestContext.get().getAccountId();
            for(Pair<String, String> x : accounts) {
                if(curAccountId.equals(x.p1)) {
                    return x.p2;
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return "";
    }

    /**
     * Sends a GET to /auth/getAllDatacenters.do and maps the JSON array to id/name pairs. The
     * first entry whose "default" field reads "true" (case ignored) is moved to the front, and the
     * rest keep their order. For example, A, B(default), C becomes B, A, C.
     */
    public static List<Pair<String, String>> listSiteAccounts(String domainContextUrl) throws Exception {
        String response = HttpClientUtils.get(domainContextUrl + "/auth/getAllDatacenters.do", HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
        List<Map<String, Object>> accountsInfo = JacksonUtils.fromJson(response, List.class);
        List<Pair<String, String>> result = accountsInfo.stream().map(toAccountInfo).collect(Collectors.toList());

        Optional<Pair<String, String>> defaultAcct = accountsInfo.stream()
                .filter(x -> x.get("default").toString().equalsIgnoreCase(Boolean.TRUE.toString()))
                .map(toAccountInfo).findFirst();
        if(defaultAcct.isPresent()) {
            // 使默认租户位于列表的首位
            List<Pair<String, String>> newResult = new ArrayList<>(2);
            newResult.add(defaultAcct.get());
            // Filtering by id leaves out the default account's own entry, so it is not listed
            // twice.
            newResult.addAll(result.stream().filter(x -> !x.p1.equals(defaultAcct.get().p1)).collect(Collectors.toList()));
            return newResult;
        } else {
            return result;
        }
    }

    /**
     * 远程登录
     * @return AccessToken
     */
    public static String getLoginToken(String targetDomainContextUrl, String accountId, String loginUserMobile,
                                       String password,
                                       String appId, String appPwd) {

        // The user login needs the app token from the first call, so the order is fixed. Any
        // failure is logged with the URL, account and mobile, then rethrown with the login-failed
        // message.
        try {
            // 创建应用级token
            String appToken = getAppToken(targetDomainContextUrl, accountId, appId, appPwd);

            // 登录用户token
            return getAccessToken(targetDomainContextUrl, accountId, appToken, loginUserMobile, password);
        } catch (Exception e) {
            LOG.error(String.format("failed_remote_login: url: %s, accountId: %s, loginMobile: %s", targetDomainContextUrl,accountId, loginUserMobile), e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.loginRemoteFailed()));
        }
    }

    private static String getAppToken(String targetDomainContextUrl, String accountId,
                                      String appId, String appPwd) throws IOException {
        // The key spellings, such as "appSecuret", are sent exactly as written.
        Map<String, Object> requestBody = new HashMap<>(6);
        requestBody.put("appId", appId);
        requestBody.put("appSecuret", appPwd);
        requestBody.put("accountId", accountId);
        requestBody.put("language","zh_CN");

        String response = HttpClientUtils.postjson(targetDomainContextUrl + "/api/getAppToken.do",
                REST_HEADER, JacksonUtils.toJson(requestBody), HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);

        // extractResponseData throws before this cast if the state is not "success".
        return (String) extractResponseData(response).get("app_token");
    }

    private static String getAccessToken(String targetDomainContextUrl, String accountId,
                                         String appToken, String loginUserMobile, String password) throws IOException {

        Map<String, Object> requestBody = new HashMap<>(5);
        requestBody.put("user", loginUserMobile);
        requestBody.put("password", password);
        requestBody.put("apptoken", appToken);
        requestBody.put("accountId", accountId);
        requestBody.put("logintype", "2");

        String response = HttpClientUtils.postjson(targetDomainContextUrl + "/api/login.do",
                REST_HEADER, JacksonUtils.toJson(requestBody), HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);

        return (String) extractResponseData(response).get("access_token");
    }

    /**
     * Gives back the "data" object only when "state" equals "success". Any other state throws
     * KDBizException with the response's "errorMsg".
     */
    private static Map<String, Object> extractResponseData(String response) {
        Map<String, Object> responseBody = JacksonUtils.fromJson(response, Map.class);
        if("success".equals(responseBody.get("state"))) {
            return (Map<String, Object>) responseBody.get("data");
        }

        throw new KDBizException((String) responseBody.get("errorMsg"));
    }

    /**
     * 上传文件
     * @param isDelAfterUploaded 是否文件上传后删除
     * @return 文件上传后的http地址
     */
    public static String uploadFileToRemoteApp(String targetDomainContextUrl, String accessToken,
                                               File localFile, boolean isDelAfterUploaded) {
        // The token goes in an "accessToken" header here, while the remote import call uses
        // "access_token".
        Map<String, String> uploadHeader = new HashMap<>(4);
        uploadHeader.put("accessToken",accessToken);
        uploadHeader.put("api", "true");

        long tick = System.currentTimeMillis();
        FileInputStream inputStream = null;
        try {
            inputStream = FileUtils.openInputStream(localFile);
            List<HttpClientUtils.FormDataEntity> formDatas = new ArrayList<>();
            // The file part streams the opened file under its local path. The "url" field also
            // sends that local path.
            formDatas.add(new HttpClientUtils.FormDataEntity("file", inputStream, localFile.getPath()));

            formDatas.add(new HttpClientUtils.FormDataEntity("url", localFile.getPath()));
            formDatas.add(new HttpClientUtils.FormDataEntity("appId", ApplicationTypeEnum.CM.getAppnum()));
            formDatas.add(new HttpClientUtils.FormDataEntity("fId", "bcm_modelcopyandtransfer"));

            String requestFullUrl = concatUrl(targetDomainContextUrl, "/attachment/upload.do");
            // Uses the 10-minute read timeout instead of the 10-second default, because the body
            // is the whole exported file.
            String uploadResponse = HttpClientUtils.postFormData(requestFullUrl, uploadHeader, formDatas,
                    HTTP_CONN_TIMEOUT, HTTP_FILEUPLOAD_TIMEOUT);
            LOG.info(String.format("upload_file with targetURL: %s, local File: %s, uploaded response: %s, cost: %s",
                    targetDomainContextUrl, localFile.getPath(), uploadResponse, (System.currentTimeMillis() - tick)));

            // Only a "success" status returns the remote URL. An "error" status throws with the
            // remote description. An empty response or any other status falls through to the
            // IllegalStateException below.
            if(StringUtils.isNotEmpty(uploadResponse)) {
                Map<String, Object> uploadResponseJson = JacksonUtils.fromJson(uploadResponse, new TypeReference<Map<String, Object>>() {
                    @Override
                    public Type getType() {
                        return super.getType();
                    }
                });
                if("success".equals(uploadResponseJson.get("status"))) {
                    if(isDelAfterUploaded) {
                        // The stream is closed before forceDelete because the file is still open.
                        // The finally block closes it again.
                        inputStream.close();
                        FileUtils.forceDelete(localFile);
                    }
                    return uploadResponseJson.get("url").toString();
                } else if("error".equals(uploadResponseJson.get("status"))) {
                    throw new KDBizException(uploadResponseJson.get("description").toString());
                }
            }
            throw new IllegalStateException("upload file failed: " + uploadResponse);
        } catch (Exception e) {
            LOG.error(String.format("upload_file failed targetURL: %s, local File: %s, cost: %s",
                    targetDomainContextUrl, localFile.getPath(), (System.currentTimeMillis() - tick)), e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.uploadFileFailed(e.getMessage())));
        } finally {
            // Closes the stream on every path. A close error is only logged, so it cannot hide the
            // result or the original exception.
            if(Objects.nonNull(inputStream)) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
        }
    }

    /**
     * 远程执行模型导入
     */
    public static void executeRemoteImportModel(String targetDomainContextUrl, ModelImportParam importParam, String accessToken) {
        // Sends the serialized ModelImportParam to the remote open API, using a 1-second connect
        // timeout and a 30-minute (1800000 ms) read timeout.
        Map<String, String> requestHeader = new HashMap<>(4);
        requestHeader.put("access_token", accessToken);
        String paramJson = JacksonUtils.toJson(importParam);
        long tick = System.currentTimeMillis();
        try {
            String response = HttpClientUtils.postjson(concatUrl(targetDomainContextUrl, "/kapi/app/cm/modelTransfer"),
                    requestHeader, paramJson, 1000, 1800000);
            LOG.info(String.format("upload_file with targetURL: %s, param: %s, uploaded response: %s, cost: %s",
                    targetDomainContextUrl, paramJson, response, (System.currentTimeMillis() - tick)));
            // An empty response raises IllegalStateException, which the catch below wraps in the
            // remote-import-failed text.
            if(!StringUtils.isNotEmpty(response)) {
                LOG.error(String.format("model_transfer_remote_import failed targetURL: %s, param: %s with result: %s",
                        targetDomainContextUrl, paramJson, response));
                throw new IllegalStateException("open service call failed with empty response.");
            }
            Map<String, Object> responseJson = JacksonUtils.fromJson(response, new TypeReference<Map<String, Object>>() {
                @Override
                public Type getType() {
                    return super.getType();
                }
            });
            // The "success" field is read as text and parsed as a boolean, so anything other than
            // "true" counts as failure.
            if(!Boolean.parseBoolean(responseJson.get("success").toString())) {
                LOG.error(String.format("model_transfer_remote_import failed targetURL: %s, param: %s on: %s, cost: %s",
                        targetDomainContextUrl, paramJson, responseJson.get("message"), (System.currentTimeMillis() - tick)));
                throw new KDBizException(responseJson.get("message").toString());
            }
        } catch (Exception e) {
            LOG.error(String.format("model_transfer_remote_import failed targetURL: %s, param: %s, cost: %s",
                    targetDomainContextUrl, paramJson, (System.currentTimeMillis() - tick)), e);
            // IllegalStateException messages get the remote-import-failed wording. Other
            // exceptions keep their own message, such as the remote "message" from the
            // failed-success branch.
            String message = e instanceof IllegalStateException ? TransferMsgUtils.remoteImportModelFailed(e.getMessage()) : e.getMessage();
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(message));
        }
    }

    /**
     * 下载导出模型
     */
    public static File downloadFile(String uploadFileUrl) {
        // The local name is the URL with each "/" replaced by "_". For example, "/a/b.zip" becomes
        // "_a_b.zip" in the temp directory, and any existing file with that name is overwritten.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        File outFile = FileUtils.getFile(FileUtils.getTempDirectoryPath(), uploadFileUrl.replace("/", "_"));

        long tick = System.currentTimeMillis();
        // This check runs before the try, so a missing file creates no local file and writes no
        // timing log.
        if(!fs.exists(uploadFileUrl)) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件服务器不存在文件%s。", "ModelTransferHelper_2", "fi-bcm-formplugin", new Object[0])
                , uploadFileUrl));
        }

        // Try-with-resources closes both streams. The content is copied in 1 KB chunks until read
        // returns -1.
        try(
            InputStream inStream = new BufferedInputStream(fs.getInputStream(uploadFileUrl));
            FileOutputStream output = new FileOutputStream(outFile);
        ){
            int numBytesRead = 0;
            byte[] buf = new byte[1024];
            while ((numBytesRead = inStream.read(buf)) != -1) {
                output.write(buf, 0, numBytesRead);
            }
            return outFile;
        } catch (IOException e) {
            LOG.error("download_file failed on URL: " + uploadFileUrl, e);
            // A partly written file is removed so it is not left behind. If that delete fails, the
            // error is only logged and the download error is still thrown.
            if(outFile.exists()) {
                try {
                    FileUtils.forceDelete(outFile);
                } catch (IOException ex) {
                    LOG.error("failed_delete file:" + outFile.getPath(), ex);
                }
            }
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.downloadFileFailed(uploadFileUrl)));
        } finally {
            LOG.info(String.format("download_file with targetURL: %s, local File: %s, cost: %s",
                    uploadFileUrl, outFile.getPath(), (System.currentTimeMillis() - tick)));
        }
    }

    private static String concatUrl(String domainContext, String path) {
        boolean expression = StringUtils.isNotEmpty(domainContext) && StringUtils.isNotEmpty(path);
        if (!expression) {
            throw new IllegalArgumentException("param domainContext or path is empty");
        } else {
            return domainContext.endsWith("/")
                    ? domainContext.substring(0, domainContext.length() - 1) + path
                    : domainContext + path;
        }
    }


    /**
     * 构造异常信息
     */
    public static String buildExceptionMsg(Throwable e, int stackLimit, boolean isSimple) {
        // Keeps only stack frames from classes under kd.fi.bcm. In simple mode each frame is shown
        // as "File.java:line".
        List<String> stackMsgs = Arrays.stream(e.getStackTrace())
                .filter(ele -> Objects.nonNull(ele.getClassName()) && ele.getClassName().startsWith("kd.fi.bcm"))
                .map(ele -> isSimple
                        ? String.format("%s:%s", ele.getFileName(), ele.getLineNumber()) : ele.toString())
                .collect(Collectors.toList());

        if(stackLimit > 0) {
            // A positive limit keeps the first frames up to that count. Zero or a negative value
            // keeps them all. The result looks like "message[traceId] A.java:10,B.java:22".
            stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
        }
        return String.format("%s[%s] %s", e.getMessage(), RequestContext.get().getTraceId(), String.join(",", stackMsgs));
    }

    public static String unexpectedError() {
        return ResManager.loadKDString("未知异常：", "ModelTransferHelper_1", "fi-bcm-formplugin");
    }

}
