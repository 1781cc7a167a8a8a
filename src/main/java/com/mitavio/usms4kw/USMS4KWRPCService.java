/*
 * Wraps the remote user, permission and organization-view services behind one shared instance.
 * Most public methods follow the same path: checkLogin performs the module login once, a proxy for
 * the needed RPC interface is built from the configured server address, the call is forwarded, and
 * remote, authorization and address failures are rewrapped as USMS4KWRPCServiceException with a
 * code. A successful module login also starts a daemon thread that pings the server every 300
 * one-second passes. It also registers a listener that logs in again when the server reports the
 * session token as invalid. The initLogined flag ties these together: it is set after a successful
 * login and cleared when most calls fail with AuthException, so the next call logs in again.
 */
package com.mitavio.usms4kw;

import com.mitavio.io.httpdao.HttpClientContext;
import com.mitavio.io.httpdao.HttpClientContextListener;
import com.mitavio.io.httpdao.HttpConnector;
import com.mitavio.io.httprpc.HttpRPC;
import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.io.httprpc.HttpRPCRequest;
import com.mitavio.usm.common.AuthException;
import com.mitavio.usm.common.LoginException;
import com.mitavio.usm.common.LoginResult;
import com.mitavio.usm.common.USMSOrganizationViewWrapper;
import com.mitavio.usm.common.VerifyUSMSTokenException;
import com.mitavio.usm.model.USMSOrgMutiPView;
import com.mitavio.usm.model.USMSOrgMutiPViewNode;
import com.mitavio.usm.model.USMSPermission;
import com.mitavio.usm.model.USMSPermissionGroup;
import com.mitavio.usm.model.USMSRole;
import com.mitavio.usm.model.USMSUser;
import com.mitavio.usm.module.api.rpc.ModuleServerLoginRPCService;
import com.mitavio.usm.module.api.rpc.USMSModulePermissionRPCService;
import com.mitavio.usm.module.api.rpc.USMSMutiPViewRPCService;
import com.mitavio.usm.module.api.rpc.USMSUserQuerierRPCService;
import com.mitavio.usm.module.api.rpc.USMSUserRPCService;
import com.mitavio.usm.service.rpc.LoginRPCService;
import com.mitavio.util.TimeFairy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The constructor is private, so getInstance hands out the only instance; all login state, the
 * keep-alive flags and the session handler are fields of that one object.
 */
public class USMS4KWRPCService {
    private static Log log = LogFactory.getLog(USMS4KWRPCService.class);
    //singlton
    private static USMS4KWRPCService instance = null;

    /**
     * Created together with the instance; loginUSMS asks it to register the session listener, and
     * logoutUSMS asks it to remove it again.
     */
    private USMSRPCSessionHandler sessionHandler = new USMSRPCSessionHandler();

    /**
     * With SLEEP_INTERVAL at 1000 ms, the loop pings when count is 0 and then makes 300 one-second
     * passes before count is a multiple of 300 again, which gives the five minutes.
     */
    private static final int KEEP_ALIVE_COUNT = 300;              //keep alive every 5 Min
    /**
     * Length of one loop pass; both the keep-alive period and the delay before a stop request is
     * noticed are measured in these passes.
     */
    private static final int SLEEP_INTERVAL = 1000;               //1 second
    /**
     * Set by stopSessionKeepAlive and reset to false by each newly started keep-alive thread
     * before its loop begins.
     */
    private boolean stopKeepAlive = false;                        //停止保持会话的标志
    /**
     * Set by the running keep-alive thread on each pass and cleared when it exits; a newly started
     * thread that finds it true returns at once, which keeps repeated logins from stacking ping
     * threads.
     */
    private boolean keepAliveStarted = false;                     //RPCService的心跳线程是不是已经启动了

    /**
     * Set by checkLogin after a successful module login and cleared by the AuthException handlers
     * so the next checkLogin logs in again; the session listener's re-login leaves it untouched.
     */
    private boolean initLogined = false;                           //是否用SERVER的账号登录过了

    /**
     * Shared by every keep-alive thread of this instance and not reset on stop, so a restarted
     * thread continues from the old count and pings at once only if that count is a multiple of
     * 300.
     */
    private int count = 0;                                         //心跳线程的循环计数

    //initialization,至于为什么是private，想想单例是要把构造函数设置为private的...
    private USMS4KWRPCService() {}

    /**
     * Synchronized on the class so two threads calling it together cannot both see null and build
     * two instances; creation is lazy and no login happens here.
     */
    public synchronized static USMS4KWRPCService getInstance() {
        if (instance == null){
            instance = new USMS4KWRPCService();
        }
        return instance;
    }

    /////////////////////////////////
    ////          方法             //
    /////////////////////////////////
    /**
     * 启动线程让会话一直保持
     */
    private synchronized void startSessionKeepAlive(){
        // A new thread object is built on every call; whether it actually loops is decided inside
        // run by keepAliveStarted, not by this method.
        Thread keepAliveThread = new Thread() {
            @Override
            public void run() {
                // The check runs inside the new thread, so a second login while a ping thread is
                // running spawns a thread that ends right away.
                if(keepAliveStarted){ //防止多次启动这个线程
                    return;
                }

                // Cleared before looping so that a stop request made before this start does not
                // end the fresh thread on its first pass.
                stopKeepAlive = false;

                while (true) {
                    // Checked once per pass, so after stopSessionKeepAlive the thread exits at the
                    // start of its next pass, once the current wait is over.
                    if (stopKeepAlive) {  //如果被要求停止心跳线程，则直接推出
                        keepAliveStarted = false;
                        return;
                    } else {
                        keepAliveStarted = true;  //确保该线程只会被启动一次
                    }

                    // count starts at 0, so the first pass pings at once; afterwards a ping goes
                    // out on each pass where count is a multiple of 300, and resetting to 0 here
                    // keeps count from growing past 300.
                    if(count%KEEP_ALIVE_COUNT==0){
                        count = 0;
                        //保持会话
                        try {
                            // The ping is a bare HttpRPCRequest with request type 300 sent
                            // straight through HttpConnector, not through an RPC service proxy.
                            HttpRPCRequest req = new HttpRPCRequest();
                            req.setRequestType(300);
                            // The URL is rebuilt from the config on each ping, so whatever address
                            // the config returns at that moment is the one pinged.
                            HttpConnector.sendHttpRequest(new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()), req);
                        } catch (Exception ex) {
                            // Any failure, including a malformed address, is only logged; the loop
                            // keeps running and tries again 300 passes later.
                            log.error("RPC keepAlive request send failed!", ex);
                        }

                    }
                    // Incremented after the check, so after a ping at count 0 the next one comes
                    // when count is back at 300, 300 passes later.
                    count++;
                    new TimeFairy(SLEEP_INTERVAL).sleepIfNecessary();  //sleep 1 second，每秒循环一次，以跳出循环
                }
            }
        };
        // Marked daemon so this thread alone never keeps the JVM running once all non-daemon
        // threads have finished.
        keepAliveThread.setDaemon(true);
        keepAliveThread.start();
    }

    /**
     * 停止保持会话
     */
    public synchronized void stopSessionKeepAlive(){
         // Only raises the flag; the thread sees it at the top of its next pass and then clears
         // keepAliveStarted, after which a later login can start a fresh thread.
         stopKeepAlive = true;
    }


    /**
     * Performs the module-level login; the ping thread and the session listener are started only
     * after moduleLogin returns without throwing, so a failed login starts neither.
     */
    private void loginUSMS() throws USMS4KWRPCServiceException{
        try {
            //所需服务都放在service这个类里面了,侵入加强度还是挺强的.....=-=
            ModuleServerLoginRPCService loginService =
                    HttpRPC.getService(ModuleServerLoginRPCService.class, new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            // The module id and password are read from USMS4KWServerConnectConfig on every call,
            // so each login uses whatever the config returns at that time.
            loginService.moduleLogin(USMS4KWServerConnectConfig.getModuleId(),
                                     USMS4KWServerConnectConfig.getPassword());

            // Repeating these is harmless: a ping thread already running makes the new one exit,
            // and startListenSession adds the listener only once, which matters because the
            // session listener calls this method on every invalid-token event.
            startSessionKeepAlive();
            sessionHandler.startListenSession();
        } catch (HttpRPCException ex) {
            // Each failure type gets its own code: server-side RPC errors, rejected module
            // credentials and an unparsable server address; the original exception is kept as the
            // cause.
            throw new USMS4KWRPCServiceException("login failed!", USMS4KWRPCServiceException.ERR_USMS_SERVER_EXCEPTION, ex);
        } catch(LoginException ex){
            throw new USMS4KWRPCServiceException("login failed!", USMS4KWRPCServiceException.ERR_LOGIN_FAILED, ex);
        }catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("login failed!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * Logs in with a user's login name and password rather than as the module and returns the
     * token id; it skips checkLogin, leaves initLogined alone and starts no ping thread or
     * listener.
     */
    public String loginForTestOnly(String loginName, String password) throws USMS4KWRPCServiceException{
        try{
            LoginRPCService service = HttpRPC.getService(LoginRPCService.class,
                                              new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()), true);
            LoginResult loginResult = service.login(loginName, password);

            // An empty string, not null, comes back when the server gives no result or a result
            // without a token, so both cases look the same to the caller.
            if(loginResult == null){
                return "";
            }else if (loginResult.getToken() == null){
                return "";
            }else{
                return loginResult.getToken().getTokenId();
            }
        }catch(LoginException ex){
            // Here the message and code are copied from the caught exception, unlike loginUSMS,
            // which uses fixed codes.
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        }catch(HttpRPCException ex){
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        }catch(MalformedURLException ex){
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 根据登陆名获取用户信息
     * @param loginName 登陆名
     * @return 用户信息
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSUser getUserByLoginName(String loginName) throws USMS4KWRPCServiceException {
        // The proxy is obtained before checkLogin here, so a malformed address fails with
        // ERR_WRONG_SERVER_ADDR before any login is attempted.
        try {
            USMSUserRPCService service = HttpRPC.getService(USMSUserRPCService.class,
                                              new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            checkLogin();
            // The server's answer is returned directly, including null if the server returns none.
            return service.getUserByLoginName(loginName);
        } catch (AuthException ex) {
            // Clearing the flag makes the next checkLogin run loginUSMS again; the current call
            // still fails with ERR_NO_PERMISSION and is not retried.
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch(HttpRPCException ex){
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 修改相应用户的密码
     * @param loginName 登陆名
     * @param oldPassword 原来的密码
     * @param newPassword 新密码
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public void changePassword(String loginName, String oldPassword, String newPassword) throws USMS4KWRPCServiceException{
         // This method has no AuthException branch, so it never clears initLogined; only remote
         // and address failures are rewrapped.
         try {
             checkLogin();
             USMSUserRPCService service = HttpRPC.getService(USMSUserRPCService.class,
                                               new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
             service.changePassword(loginName, oldPassword, newPassword);
         } catch(HttpRPCException ex){
             throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
         } catch(MalformedURLException ex){
             throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
         }
    }

    /**
     * 停止session保持进程
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    private void logoutUSMS() throws USMS4KWRPCServiceException {
        // Removes the session listener first and then asks the ping thread to stop; initLogined is
        // left as it is.
        sessionHandler.stopListenSession();
        stopSessionKeepAlive();
    }

    /**
     * Synchronized on the instance so concurrent first calls perform the module login only once;
     * the flag is set only after loginUSMS returns, so a failed login throws and is tried again on
     * the next call.
     */
    private synchronized void checkLogin() throws USMS4KWRPCServiceException {
        if (!initLogined) {
            loginUSMS();
            initLogined = true;
        }
    }

    /**
     * 验证USMS的Token
     * @param usmsTokenId token id
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSUser verifyUsmsToken(String usmsTokenId) throws USMS4KWRPCServiceException {
        // Makes sure the module is logged in, then asks the server to validate the given token and
        // returns the USMSUser the server gives back for it.
        try {
            checkLogin();
            USMSUserRPCService service = HttpRPC.getService(USMSUserRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.verifyUsmsToken(usmsTokenId);
        } catch (VerifyUSMSTokenException ex) {
            throw new USMS4KWRPCServiceException("verfiy usms token failed!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("verfiy usms token failed!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch(HttpRPCException ex){
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("verfiy usms token failed!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /////////////////////////////////////////////////////////////////
    //////        USM数据库扩展方法
    /////////////////////////////////////////////////////////////////

    /**
     * 判断用户是否存在，存在返回true，否则返回false
     * @param loginName 用户登陆名
     * @return 存在返回true，否则返回false
     */
    public boolean isUserExist(String loginName) throws USMS4KWRPCServiceException{
        // Same order as getUserByLoginName: proxy first, then checkLogin, then the query.
        try {
            USMSUserQuerierRPCService service = HttpRPC.getService(USMSUserQuerierRPCService.class,
                                              new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            checkLogin();
            // Uses the querier service rather than the user service with a zero-length
            // PropertyType array; the answer depends only on whether the result is null, never on
            // its content.
            USMSUser user = service.getUserByLoginName(loginName, new USMSUser.PropertyType[0]);
            if(user == null){
                return false;
            }else{
                return true;
            }
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch(HttpRPCException ex){
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 获取视图
     * @param tvid 视图的ID
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSOrgMutiPView getTreeViewByTVID(String tvid) throws USMS4KWRPCServiceException{
        // The tvid is forwarded as the multi-view id; a null reply from the server is returned as
        // is.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.getViewByMPVID(tvid);
        }catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 获取视图的树
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSOrgMutiPViewNode getViewTree(USMSOrgMutiPView view) throws USMS4KWRPCServiceException{
        // Sends the whole view object, not just its id, and returns the node the server answers
        // with.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.getViewTree(view);
        }catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 初始化用户密码
     * @param loginName 用户登陆名
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public void initUserPassword(String loginName) throws USMS4KWRPCServiceException{
        // Asks the server to initialize this user's password; nothing is returned, so success
        // shows only as the absence of an exception.
        try {
            checkLogin();
            USMSUserRPCService service = HttpRPC.getService(USMSUserRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            service.initUserPassword(loginName);
        }catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 根据节点的ID获取多元化的树节点
     * @param id 节点的ID
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSOrgMutiPViewNode getTreeViewNodeById(String id) throws USMS4KWRPCServiceException {
        // Looks up a single node by its id alone, without the view it belongs to.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.getViewNodeByID(id);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 更新多元化树节点
     * @param treeViewNode 需要更新的多元化的树节点
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSOrgMutiPViewNode updateTreeViewNode(USMSOrgMutiPViewNode treeViewNode) throws USMS4KWRPCServiceException {
        // Returns the server's copy of the node after the update rather than the argument itself.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.updateViewNode(treeViewNode);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 新增多元化的树视图
     * @param treeView 新的多元化的树
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSOrgMutiPView addTreeView(USMSOrgMutiPView treeView) throws USMS4KWRPCServiceException {
        // Returns the server's reply to the add rather than the view that was passed in.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.addView(treeView);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 新增多元化的树节点
     * @param treeViewNode 待新增的多元化的树节点
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSOrgMutiPViewNode addTreeViewNode (USMSOrgMutiPViewNode treeViewNode) throws USMS4KWRPCServiceException {
        // Same pattern as addTreeView, for a single node.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.addViewNode(treeViewNode);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 新增组织与视图的关系对象
     * @param viewWrapper 新的组织与视图的关系对象
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public synchronized USMSOrganizationViewWrapper addOrgViewWrapper(USMSOrganizationViewWrapper viewWrapper) throws USMS4KWRPCServiceException {
        // Declared synchronized, so adds and updates of org-view wrappers through this instance
        // run one at a time, sharing the monitor with checkLogin and the keep-alive start and stop
        // calls.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.addOrgViewWrapper(viewWrapper);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 根据组织ID与视图ID可以在一个视图中查找一个组织所对应的关系，因此本方法可以得到唯一的一个右关系对象
     * @param orgId 组织ID
     * @param viewId 视图ID
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSOrganizationViewWrapper getOrgWrapperByOrgIdAndViewId(String orgId, String viewId) throws USMS4KWRPCServiceException {
        // Returns the single wrapper that ties the organization to the view, found by organization
        // id within that view.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.getOrgViewWrapperByOrgIdAndViewId(orgId, viewId);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 根据组织号码与视图ID可以在一个视图中查找一个组织所对应的关系，因此本方法可以得到唯一的一个右关系对象
     * @param orgNumber 组织号码
     * @param viewId 视图ID
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSOrganizationViewWrapper getOrgWrapperByOrgNumberAndViewId(String orgNumber, String viewId) throws USMS4KWRPCServiceException {
        // The same lookup keyed by organization number instead of organization id.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.getOrgViewWrapperByOrgNumberAndViewId(orgNumber, viewId);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 更新组织与视图的关系对象
     * @param viewWrapper
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public synchronized USMSOrganizationViewWrapper updateOrgViewWrapper(USMSOrganizationViewWrapper viewWrapper) throws USMS4KWRPCServiceException {
        // Also synchronized on the instance, so it cannot overlap addOrgViewWrapper running in
        // another thread.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.updateOrgViewWrapper(viewWrapper);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 删除组织与视图的关系对象
     * @param viewWrapper
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public void deleteOrgViewWrapper(USMSOrganizationViewWrapper viewWrapper) throws USMS4KWRPCServiceException {
        // Not synchronized, unlike add and update, so a delete can run alongside them.
        try {
            checkLogin();
            USMSMutiPViewRPCService service = HttpRPC.getService(USMSMutiPViewRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            service.delOrgViewWrapper(viewWrapper);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 添加权限
     * @param permission 需要保存的权限
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSPermission addPermission(USMSPermission permission) throws USMS4KWRPCServiceException {
        // Permission calls go through the module permission service; the returned permission is
        // the server's reply to the add.
        try {
            checkLogin();
            USMSModulePermissionRPCService service = HttpRPC.getService(USMSModulePermissionRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.addPermission(permission);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 更新权限的信息
     * @param permission 需要更新的权限
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSPermission updatePermission(USMSPermission permission) throws USMS4KWRPCServiceException {
        // Sends the changed permission and returns the server's reply.
        try {
            checkLogin();
            USMSModulePermissionRPCService service = HttpRPC.getService(USMSModulePermissionRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.updatePermission(permission);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 删除权限
     * @param permissions 需要删除的权限
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public void delPermission(List<USMSPermission> permissions) throws USMS4KWRPCServiceException {
        // The whole list goes to the server in one remote call; what an empty list does is up to
        // the server.
        try {
            checkLogin();
            USMSModulePermissionRPCService service = HttpRPC.getService(USMSModulePermissionRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            service.deletePermission(permissions);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 根据权限的ID获取权限
     * @param pid 权限的ID
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public USMSPermission getPermissionByPid(String pid) throws USMS4KWRPCServiceException {
        // Looks up one permission by id; pid is forwarded unchanged to getPermissionByPId.
        try {
            checkLogin();
            USMSModulePermissionRPCService service = HttpRPC.getService(USMSModulePermissionRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.getPermissionByPId(pid);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 获取所有权限
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public List<USMSPermission> getPermissions() throws USMS4KWRPCServiceException {
        // Returns the list exactly as the server gives it, without filtering here.
        try {
            checkLogin();
            USMSModulePermissionRPCService service = HttpRPC.getService(USMSModulePermissionRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.getPermissions();
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 获取所有权限组
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public List<USMSPermissionGroup> getPermissionGroups() throws USMS4KWRPCServiceException {
        // Same as getPermissions, for permission groups.
        try {
            checkLogin();
            USMSModulePermissionRPCService service = HttpRPC.getService(USMSModulePermissionRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.getPermissionGroups();
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 在USM新增用户后并且发送邮件给用户提供密码
     * @param user
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     * @throws HttpRPCException
     */
    public void addUserAndSendPwdEmail(USMSUser user) throws USMS4KWRPCServiceException, HttpRPCException {
        // The throws clause also lists HttpRPCException, so callers must handle it, although any
        // raised inside the try is rewrapped below; the true flag sent with the user is fixed here
        // and cannot be set by callers.
        try {
            checkLogin();
            USMSUserRPCService service = HttpRPC.getService(USMSUserRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            service.addUserAndSendPwdEmail(user, true);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 修改用户信息
     * @param user
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public void updateUser(USMSUser user) throws USMS4KWRPCServiceException {
        // Sends the whole user object and returns nothing.
        try {
            checkLogin();
            USMSUserRPCService service = HttpRPC.getService(USMSUserRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            service.updateUser(user);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 删除用户
     * @param user
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public void deleteUser(USMSUser user) throws USMS4KWRPCServiceException {
        // Deletes by passing the user object, not a login name.
        try {
            checkLogin();
            USMSUserRPCService service = HttpRPC.getService(USMSUserRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            service.deleteUser(user);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 给用户授予权限和角色
     * @param user 被授权的用户
     * @param permissions 授予的权限
     * @param roles 授予的角色
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public void authUser(USMSUser user, List<USMSPermission> permissions, List<USMSRole> roles) throws USMS4KWRPCServiceException{
        // The user, its permissions and its roles go to the server together in a single call.
        try {
            checkLogin();
            USMSUserRPCService service = HttpRPC.getService(USMSUserRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            service.authUser(user, permissions, roles);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 根据组织的ID获取用户
     * @param orgId 组织的ID
     * @return
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public List<USMSUser> getUserByOrg(String orgId) throws USMS4KWRPCServiceException{
        // Lists the users of one organization through the querier service, using the same
        // zero-length PropertyType array as isUserExist.
        try {
            checkLogin();
            USMSUserQuerierRPCService service = HttpRPC.getService(USMSUserQuerierRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            return service.getUserByOrgId(orgId, new USMSUser.PropertyType[0]);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /**
     * 重置密码并通过邮件通知
     * @param user
     * @param useLoginNameAsEmail
     * @throws com.mitavio.usms4kw.USMS4KWRPCServiceException
     */
    public void resetPasswordAndSendMail(USMSUser user, boolean useLoginNameAsEmail) throws USMS4KWRPCServiceException{
        // Only the login name is read from the user, so a null user throws NullPointerException
        // after checkLogin and that exception is not rewrapped; the null and both true arguments
        // are fixed, leaving only useLoginNameAsEmail to the caller.
        try {
            checkLogin();
            USMSUserRPCService service = HttpRPC.getService(USMSUserRPCService.class,
                    new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
            service.resetPassword(user.getLoginName(), null, true, true, useLoginNameAsEmail);
        } catch (AuthException ex) {
            initLogined = false;
            throw new USMS4KWRPCServiceException("access denied!", USMS4KWRPCServiceException.ERR_NO_PERMISSION, ex);
        } catch (HttpRPCException ex) {
            throw new USMS4KWRPCServiceException(ex.getMessage(), ex.getCode(), ex);
        } catch (MalformedURLException ex) {
            throw new USMS4KWRPCServiceException("wrong server addr!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
        }
    }

    /////////////////////////////////////////
    ////             Sesssion 处理类         //
    /////////////////////////////////////////

    class USMSRPCSessionHandler {
        /**
         * This handler is an inner class so its listener can call the outer loginUSMS and log; the
         * flag keeps startListenSession from adding the listener twice until stopListenSession
         * clears it.
         */
        private boolean listenerAdded = false;

        /**
         * Private, yet the enclosing class can still call it, which is how the sessionHandler
         * field is built.
         */
        private USMSRPCSessionHandler() {}

        /**
         * One listener object per handler, so the same reference can be both added to and later
         * removed from the client context.
         */
        private HttpClientContextListener listener = new HttpClientContextListener() {

            // Re-login goes straight to loginUSMS, not checkLogin, so initLogined is neither read
            // nor changed; a failed re-login is only logged and nothing is thrown back to the
            // notifier.
            public void onSessionTokenNotValid(HttpClientContext context, String msg, int code) {
                log.error("session invalidate ,try relogin");
                try {
                    //session 失效则重新登陆
                    loginUSMS();
                } catch (USMS4KWRPCServiceException ex) {
                    log.error("faile relogin!", ex);
                }
            }

            // Left empty: session creation, rebinding, successful binding and timeouts need no
            // action here.
            public void onHttpSessionCreated(HttpClientContext context) {

            }

            // Binding failures are only logged with their message and code; no re-login is
            // attempted for them.
            public void onBindingFailed(String msg, int code) {
                log.error(msg + ", error code = " + code);

            }

            public void startRebinding() {
            }

            public void onBidingSuc(HttpClientContext context) {
            }

            public void onHttpSessionTimeOut(HttpClientContext context) {
            }
        };

        /**
         * 开始监听会话
         */
        public synchronized void startListenSession() throws USMS4KWRPCServiceException {
            // Synchronized on the handler; the flag is set only after the listener is added, so a
            // malformed address leaves it false and a later call tries again.
            if (!listenerAdded) {
                try {
                    // The client context is looked up from the configured address on each call, so
                    // the listener goes to whatever context HttpRPC holds for that URL.
                    HttpClientContext ctx = HttpRPC.getClientContext(new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
                    ctx.addHttpContextListener(listener);
                    listenerAdded = true;
                } catch (MalformedURLException ex) {
                    throw new USMS4KWRPCServiceException("listen session failed!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
                }
            }
        }

        /**
         * 停止监听会话
         */
        public synchronized void stopListenSession() throws USMS4KWRPCServiceException {
            // Removes without checking listenerAdded and clears it once removal returns, so the
            // next startListenSession adds the listener again.
            try {
                HttpClientContext ctx = HttpRPC.getClientContext(new URL(USMS4KWServerConnectConfig.getUsmsServerAddr()));
                ctx.removeHttpContextListener(listener);
                listenerAdded = false;
            } catch (MalformedURLException ex) {
                throw new USMS4KWRPCServiceException("listen session failed!", USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, ex);
            }

        }
    }
}
