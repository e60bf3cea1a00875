/*
 * Accepts TCP connections from game servers and serves their account requests. A connection must
 * first authenticate with ServerLogin; after that, `process` routes each request by invoke id.
 * Login, buy and add-balance are answered from `DataCache` when the account's balance is already
 * cached, and are then still sent to the account service session. All other requests are relayed
 * to that session and its reply is passed back. The `sessions` list is shared by the lifecycle
 * callbacks, `serverLogin`, `findSession` and the updater thread. Per-account locks from
 * `dataCache` serialise balance changes between the worker threads and the remote callbacks.
 */
package com.xy.gameaccount;

import com.xy.account.protocol.AccountLogin;
import com.xy.account.protocol.AccountLoginResult;
import com.xy.account.protocol.AccountLogout;
import com.xy.account.protocol.AccountRegister;
import com.xy.account.protocol.AccountRegisterResult;
import com.xy.account.protocol.AccountRename;
import com.xy.account.protocol.AccountRoleChange;
import com.xy.account.protocol.AccountRoleChangeResult;
import com.xy.account.protocol.AddBalance;
import com.xy.account.protocol.AddBalanceResult;
import com.xy.account.protocol.Buy;
import com.xy.account.protocol.BuyResult;
import com.xy.account.protocol.ChangeAccountStatus;
import com.xy.account.protocol.CreateAccountAlias;
import com.xy.account.protocol.DeleteAccountAlias;
import com.xy.account.protocol.ForceLogout;
import com.xy.account.protocol.ModifyPassword;
import com.xy.account.protocol.PhoneNotify;
import com.xy.account.protocol.QueryAccountAlias;
import com.xy.account.protocol.QueryAccountAliasResult;
import com.xy.account.protocol.QueryAliasName;
import com.xy.account.protocol.QueryAliasNameResult;
import com.xy.account.protocol.ServerLogin;
import com.xy.gameaccount.cache.CachedAccount;
import com.xy.gameaccount.cache.CachedAccountIdentity;
import com.xy.gameaccount.cache.CachedBalance;
import com.xy.gameaccount.cache.DataCache;
import com.xy.gameaccount.cache.GameAccount;
import com.xy.gameaccount.util.BalanceException;
import com.xy.gameaccount.util.ClientDetail;
import com.xy.gameaccount.util.ClientListManager;
import com.xy.gameaccount.util.UniqueIDGenerator;
import com.xy.net.call.Async;
import com.xy.net.call.AsyncProcessor;
import com.xy.net.call.Callback;
import com.xy.net.call.DefaultSessionCmdHandler;
import com.xy.net.tcp.DefaultSession;
import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.ISessionLifeCycle;
import com.xy.net.tcp.Server;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

/**
 * Runs as the single session-updater thread through `run` and receives decoded requests through
 * `process`; `start` must be called once to launch both.
 */
public class WorldStub implements Runnable,AsyncProcessor {
	
	private static final Logger log=Logger.getLogger(WorldStub.class);
	private GameAccountServer server;
	private Configuration configuration;
	private ClientListManager clientListManager;
	private LoginService loginService;
	private DataCache dataCache;
	private RetryRequestService retryService;
	
	/**
	 * Every connected session, whether or not it has logged in; the attachment holds the server ID
	 * once ServerLogin succeeds. A `Vector` is used because the lifecycle callbacks, `serverLogin`
	 * and the updater thread all touch it concurrently.
	 */
	private Vector<DefaultSession> sessions=new Vector<DefaultSession>();
	
	public WorldStub(GameAccountServer server,
			Configuration configuration, ClientListManager clientListManager,
			LoginService loginService,DataCache dataCache,
			RetryRequestService retryService) {
		super();
		this.server = server;
		this.configuration = configuration;
		this.clientListManager = clientListManager;
		this.loginService = loginService;
		this.dataCache=dataCache;
		this.retryService=retryService;
	}

	/**
	 * Linear scan that returns the first session whose attachment equals `serviceId`, skipping
	 * sessions that have not logged in, or null if none matches. `serviceId` must not be null
	 * because `equals` is called on it.
	 */
	public synchronized DefaultSession findSession(String serviceId){
		for(int i=0;i<sessions.size();i++){
			DefaultSession sess=sessions.get(i);
			String id=(String)sess.getAttachment();
			if(id==null)continue;
			if(serviceId.equals(id)){
				return sess;
			}
		}
		return null;
	}
	
	@Override
	public void run() {
		//only one thread refresh sessions
		while(true){
			// Each pass sleeps 20 ms and then calls `update` on every session; any exception is
			// logged and the endless loop carries on, so one failing session does not stop the
			// refresh of the others.
			try{
				Thread.sleep(20);
				for(int i=0;i<sessions.size();i++){
					sessions.get(i).update();
				}
			}catch(Exception ex){
				log.error(ex,ex);
			}
		}
	}
	
	public void start()throws Exception{
		new Thread(this,"WorldSessionUpdator").start();
		// Uses four fixed worker threads with an unbounded queue, so up to four `process` calls
		// and their handlers may run at the same time; shared state below relies on the
		// per-account locks and the synchronized `findSession`.
		DefaultSessionCmdHandler cmdHandler=new DefaultSessionCmdHandler();
		cmdHandler.setAsyncProcessor(this);
		cmdHandler.setExecutor(new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS, 
				new LinkedBlockingQueue<Runnable>()));
		// The listen address and port come from the "serverip" and "port" configuration keys.
		Server server=new Server(configuration.getString("serverip"),configuration.getInt("port"));
		server.setSessionCmdHandler(cmdHandler);
		server.setSessionLifeCycle(new ISessionLifeCycle() {
			@Override
			public void sessionCreated(Session session) {
				// Added on connect, before any login, so the updater thread refreshes
				// unauthenticated sessions too.
				sessions.add((DefaultSession)session);
			}
			
			@Override
			public void sessionRemoved(Session session) {
				sessions.remove(session);
			}
		});
		server.bind();
	}
	
	public void process(int invokeId, int serial, Session session, SessionCmd cmd) {
		// sessions that have not logged in as a server may only send ServerLogin
		if(invokeId==1/*ServerLogin.class*/||session.getAttachment()!=null){
			switch(invokeId){
				case 1:
					serverLogin(serial,(DefaultSession)session,cmd);
					break;
				case 501:/*AccountLogin.class*/
					accountLogin(serial,(DefaultSession)session,cmd);
					break;
				case 502/*AccountRegister.class*/:
					accountRegister(serial,(DefaultSession)session,cmd);
					break;
				case 504/*Buy.class*/:
					buy(serial,(DefaultSession)session,cmd);
					break;
				case 506/*AccountLogout.class*/:
					accountLogout(serial,(DefaultSession)session,cmd);
					break;
				case 508/*ModifyPassword.class*/:
					modifyPassword(serial,(DefaultSession)session,cmd);
					break;
				case 509/*ChangeAccountStatus.class*/:
					changeAccountStatus(serial,(DefaultSession)session,cmd);
					break;
				case 510/*AddBalance.class*/:
					addBalance(serial,(DefaultSession)session,cmd);
					break;
				case 511/*PhoneNotify.class*/:
					phoneNotify(serial,(DefaultSession)session,cmd);
					break;
				case 512/*AccountRename.class*/:
					accountRename(serial,(DefaultSession)session,cmd);
					break;
				case 513:
					createAccountAlias(serial, (DefaultSession)session, cmd);
					break;
				case 514:
					deleteAccountAlias(serial, (DefaultSession)session, cmd);
					break;
				case 519:
					queryAccountAlias(serial, (DefaultSession)session, cmd);
					break;
				case 521:
					queryAliasName(serial, (DefaultSession)session, cmd);
					break;
				case 524:
					roleNumChange(serial, (DefaultSession)session, cmd);
					break;
			}
		}
			
	}
	
	/**
	 * Sends a failure reply for `serial` whose payload is a single int code.
	 */
	private void error(DefaultSession session,int serial,int code){
		SessionCmd cmd=Async.invokeFail(serial);
		cmd.writeInt(code);
		session.send(cmd);
	}
	
	protected void serverLogin(int serial,DefaultSession session,SessionCmd cmd){
		ServerLogin msg=new ServerLogin();
		msg.readFrom(cmd);
		log.info("[SERVER_LOGIN]IP["+session.getClientIP()+"]SERVERID["+msg.serverID+"]TRY");
		// A session that has already logged in gets an ok reply again, without the password being
		// checked a second time.
		if(session.getAttachment()!=null){
			session.send(Async.invokeOk(serial));
			return;
		}
		ClientDetail cd=clientListManager.getClientDetail(msg.serverID);
		// An unknown server ID and a wrong password both end in the failure branch, which replies
		// with a string message rather than the int code used by `error`.
		if(cd!=null&&cd.getPassWord().equals(msg.password)){
			DefaultSession oldSession=findSession(msg.serverID);
			if(oldSession!=null){
				// An existing session for the same server ID wins if it was touched within the
				// last 60000 ms from a different IP; the newcomer is then closed without a reply.
				// For example, if the old session was last touched 30 s ago from another IP, the
				// new one is closed. If it was touched 90 s ago, or the IP is the same, the old
				// session is closed and replaced.
				if(oldSession.getLastTouchTime()>=System.currentTimeMillis()-60000L&&
						!oldSession.getClientIP().equals(session.getClientIP())){
					session.close();
					log.info("[SERVER_LOGIN]IP["+session.getClientIP()+"]SERVERID["+msg.serverID+"]already exists");
					return;
				}
				//close old session
				oldSession.close();
				sessions.remove(oldSession);
			}
			// Setting the attachment is what lets `process` accept the other invoke ids from this
			// session; the session is added only if the lifecycle callback has not already added
			// it.
			session.setAttachment(msg.serverID);
			if(!sessions.contains(session)){
				sessions.add(session);
			}
			session.send(Async.invokeOk(serial));
			log.info("[SERVER_LOGIN]IP["+session.getClientIP()+"]SERVERID["+msg.serverID+"]OK");
		}else{
			log.info("[SERVER_LOGIN]incorrect password");
			SessionCmd retcmd=Async.invokeFail(serial);
			retcmd.writeString("incorrect password");
			session.send(retcmd);
		}
	}
	
	/**
	 * Relays a role-count change to the account service. On success it first refreshes the gate
	 * service's cached server ids for the account, then returns the result.
	 */
	protected void roleNumChange(final int serial, final DefaultSession session, SessionCmd cmd){
		final AccountRoleChange req = new AccountRoleChange();
		req.readFrom(cmd);
		Map<String, String> channelIndexGroup = server.getGateService().getChannelIndexGroup();
		// A channel missing from the gate service's channel index group is logged and dropped; the
		// caller gets no reply at all.
		if(! channelIndexGroup.containsKey(req.channel)){
			log.info("[roleNumChange]channel["+req.channel+"]gameVersion["+req.gameVersion+"]serverId["+req.serverID+"]accId["+req.accId+"]roleId["+req.roleId+"]" + "REJECT");
			return;
		}
			
		log.info("[roleNumChange]channel["+req.channel+"]gameVersion["+req.gameVersion+"]serverId["+req.serverID+"]accId["+req.accId+"]roleId["+req.roleId+"]" + "TRY");
		server.getAccountSkeleton().getAccountSession().call(Async.invoker(req), new Callback() {
			public void ok(Session asession, SessionCmd cmd) {
				AccountRoleChangeResult result = new AccountRoleChangeResult();
				result.readFrom(cmd);
				GameAccountServer.instance.getGateService().updateAccCacheServers(result.uname, result.gameVersion, result.serverids);
				session.send(Async.invokeOk(serial, result));
				log.info("[roleNumChange]channel["+req.channel+"]gameVersion["+req.gameVersion+"]serverId["+req.serverID+"]accId["+result.accId+"]serverids["+result.serverids+"]" + "OK");
			}

			public void fail(Session asession, SessionCmd cmd) {
				error(session,serial,cmd.readInt());
				log.info("[roleNumChange]channel["+req.channel+"]gameVersion["+req.gameVersion+"]serverId["+req.serverID+"]accId["+req.accId+"]roleId["+req.roleId+"]" + "Fail");				
			}

			public void timeout(Session asession, int serial) {
				// Each remote timeout in this class is reported to the caller with code 1.
				error(session,serial,1);
				log.info("[roleNumChange]channel["+req.channel+"]gameVersion["+req.gameVersion+"]serverId["+req.serverID+"]accId["+req.accId+"]roleId["+req.roleId+"]" + "RemoteTimeout");
			}
		});
	}
	
	/**
	 * Tries to answer from the cache first: cached identity, matching password, cached account and
	 * balance, and account state 1. On success it replies at once and still calls the account
	 * service to refresh the balance. Otherwise the reply waits for the account service.
	 */
	protected void accountLogin(final int serial, final DefaultSession session,SessionCmd cmd){
		final AccountLogin req=new AccountLogin();
		req.readFrom(cmd);
		
		log.info("[LOGIN]NAME["+req.name+"]PARTITION["
				+req.partition+"]VERSION["+req.version+"]MODEL["+req.model+"]CHANNEL[" + req.channel + "]GAEMVERSION[" + req.gameVersion +"]" + "TRY");
		boolean localAuthed=false;
		CachedBalance localBalance=null;
		// A cached identity with a different password is rejected with code 201 straight away,
		// with no remote call.
		CachedAccountIdentity caid=dataCache.findAccountIdentity(req.name);
		if(caid!=null){
			if(!caid.getPassword().equals(req.password)){
				log.info(new StringBuilder().append("[LOGIN]ID[").append(caid.getAccountID()).append("]NAME[").append(req.name)
				.append("]PARTITION[").append(req.partition)
				.append("]VERSION[").append(req.version).append("]MODEL[").append(req.model).append("]CHANNEL[").append(req.channel)
				.append("]GAMEVERSION[").append(req.gameVersion).append("]LOCALFAIL:").append(201).toString());
				error(session,serial,201);return;
			}
			// Per-account lock; if either the account or the balance for the mapped partition is
			// not cached, nothing is answered here and the request goes down the remote path as if
			// the name were unknown.
			Object lock=dataCache.getLock(caid.getAccountID());
			synchronized(lock){
				// The login partition is mapped to its balance partition, and the balance is
				// looked up under that key.
				String balancePartition=GameAccountServer.getBalancePartition(req.partition);
				CachedAccount ca=dataCache.findAccount(caid.getAccountID());
				CachedBalance cb=dataCache.findBalance(caid.getAccountID(), balancePartition);
				if(ca!=null && cb!=null){
					// State 0 gives 206, state 2 gives 205 and any other state except 1 gives 206;
					// only state 1 continues to the login.
					if(ca.getState()==0){
						log.info(new StringBuilder().append("[LOGIN]ID[").append(caid.getAccountID()).
								append("]NAME[").append(req.name)
								.append("]PARTITION[").append(req.partition).append("]VERSION[").append(req.version)
								.append("]MODEL[").append(req.model).append("]LOCALFAIL:").append(206).toString());
						error(session,serial,206);
						return;
					}
					if(ca.getState()==2){
						log.info(new StringBuilder().append("[LOGIN]ID[").append(caid.getAccountID()).
								append("]NAME[").append(req.name)
								.append("]PARTITION[").append(req.partition).append("]VERSION[").append(req.version)
								.append("]MODEL[").append(req.model).append("]LOCALFAIL:").append(205).toString());
						error(session,serial,205);
						return;
					}
					if(ca.getState()!=1){
						log.info(new StringBuilder().append("[LOGIN]ID[").append(caid.getAccountID()).
								append("]NAME[").append(req.name)
								.append("]PARTITION[").append(req.partition).append("]VERSION[").append(req.version)
								.append("]MODEL[").append(req.model).append("]LOCALFAIL:").append(206).toString());
						error(session,serial,206);
						return;
					}
					// The previous login time is read before it is overwritten, so the reply
					// reports the earlier login rather than this one.
					Date lastLogin=ca.getLastLoginTime();
					ca.setLastLoginTime(new Date());
					dataCache.updateAccount(ca);
					// Each login gets a new random key. `loginService.login` records account, key,
					// server and partition, and returns the record it replaces, if any.
					String key=UUID.randomUUID().toString();
					String serverId=(String)session.getAttachment();
					GameAccount oldAccount=loginService.login(ca.getId(), key, serverId, req.partition);
					// When the account was already logged in, the server holding the old login is
					// sent a ForceLogout carrying the old key. If that server is no longer
					// connected, nothing is sent.
					if(oldAccount!=null){
						DefaultSession oldSession=findSession(oldAccount.getServerId());
						if(oldSession!=null){
							ForceLogout fm=new ForceLogout();
							fm.apiVersion=0;
							fm.accountID=ca.getId();
							fm.key=oldAccount.getKey();
							oldSession.send(Async.notify(fm));
							log.info("[KICK]ID["+ca.getId()+"]SERVERID["+oldAccount.getServerId()+"]");
						}
					}
					log.info("[LOGIN]ID["+caid.getAccountID()+"]NAME["+req.name
							+"]PARTITION["+req.partition+"]VERSION["+req.version+"]MODEL["+req.model+"]"+"LOCALOK");
					AccountLoginResult result=new AccountLoginResult();
					result.apiVersion=0;
					result.accountID=ca.getId();
					result.name=ca.getName();
					result.password=ca.getPassword();
					result.key=key;
					result.balancePartition=cb.getPartition();
					result.balance=cb.getBalance();
					result.bBalance=cb.getBBalance();
					result.lastLoginTime=lastLogin.getTime();
					result.createTime=ca.getCreateTime().getTime();
					//增加渠道
					result.channel = req.channel;
					Map<String, String> channelIndexGroup = server.getGateService().getChannelIndexGroup();
					result.channelGroup = channelIndexGroup.get(req.channel);
					result.gameVersion = req.gameVersion;
					
					// The caller's reply is sent while the account lock is still held, before any
					// remote call is made.
					session.send(Async.invokeOk(serial, result));
					localAuthed=true;
					localBalance=cb;
				}
			}
		}
		// `apiVersion` is set only now, after the local phase, so both remote calls below carry
		// it.
		req.apiVersion=0;

		if(localAuthed){
			// already answered locally; the remote call only refreshes the cached balance, unless
			// a local buy or add changed it since the answer
			final CachedBalance answered=localBalance;
			server.getAccountSkeleton().getAccountSession().call(Async.invoker(req), new Callback() {
				public void ok(Session asession, SessionCmd cmd) {
					AccountLoginResult result=new AccountLoginResult();
					result.readFrom(cmd);
					Object lock=dataCache.getLock(result.accountID);
					synchronized(lock){
						CachedBalance cb=dataCache.findBalance(answered.getId(), answered.getPartition());
						// The remote balance is written to the cache only if no balance is cached,
						// or if its A and B parts still equal those of the answered object. The A
						// part is stored as total minus B; for example, balance 100 with bBalance
						// 30 is cached as 70 and 30.
						if(cb==null||(cb.getABalance()==answered.getABalance()&&cb.getBBalance()==answered.getBBalance())){
							dataCache.addBalanceToCache(result.accountID, result.balancePartition
									, result.balance-result.bBalance, result.bBalance);
						}
					}
					log.info("[LOGIN]ID["+result.accountID+"]NAME["+req.name
							+"]PARTITION["+req.partition+"]VERSION["+req.version+"]MODEL["+req.model
							+"]BALANCE["+result.balance+"]"+"REMOTEOK");
				}
				
				public void fail(Session asession, SessionCmd cmd) {
					log.info("[LOGIN]NAME["+req.name
						+"]PARTITION["+req.partition+"]VERSION["+req.version+"]MODEL["+req.model+"]"+"RemoteFail");
				}
				
				public void timeout(Session asession, int serial) {
					log.info("[LOGIN]NAME["+req.name
							+"]PARTITION["+req.partition+"]VERSION["+req.version+"]MODEL["+req.model+"]"+"RemoteTimeout");
				}
			});
		}else{
			// Remote path. On success it fills the identity, account (state 1, now as last login)
			// and balance caches, so a later login with the same name and password can be answered
			// locally. The remote result's account state is not checked here.
			server.getAccountSkeleton().getAccountSession().call(Async.invoker(req), new Callback() {
				@SuppressWarnings("deprecation")
				public void ok(Session asession, SessionCmd cmd){
					AccountLoginResult result=new AccountLoginResult();
					result.readFrom(cmd);
					dataCache.addAccountIdentityToCache(req.name, req.password, result.accountID);
					Object lock=dataCache.getLock(result.accountID);
					synchronized(lock){
						dataCache.addAccountToCache(result.accountID, result.name
								, result.password, 1, new Date(), new Date(result.createTime));
						dataCache.addBalanceToCache(result.accountID, result.balancePartition
							, result.balance-result.bBalance, result.bBalance);
					}
					String key=UUID.randomUUID().toString();
					String serverId=(String)session.getAttachment();
					GameAccount oldAccount=loginService.login(result.accountID, key, serverId, req.partition);
					if(oldAccount!=null){
						DefaultSession oldSession=findSession(oldAccount.getServerId());
						if(oldSession!=null){
							ForceLogout fm=new ForceLogout();
							fm.apiVersion=0;
							fm.accountID=result.accountID;
							fm.key=oldAccount.getKey();
							oldSession.send(Async.notify(fm));
							log.info("[KICK]ID["+result.accountID+"]SERVERID["+oldAccount.getServerId()+"]");
						}
					}
					result.key=key;
					// `channelGroup` is looked up by the channel in the remote result, whereas the
					// local path uses the channel from the request.
					result.channelGroup = server.getGateService().getChannelIndexGroup().get(result.channel);
					session.send(Async.invokeOk(serial, result));
					log.info("[LOGIN]ID["+result.accountID+"]NAME["+req.name
							+"]PARTITION["+req.partition+"]VERSION["+req.version+"]MODEL["+req.model
							+"]BALANCE["+result.balance+"]CHANNEL["+req.channel + "]GAEMVERSION[" + req.gameVersion + "]" +"REMOTEOK");
				}
				
				public void fail(Session asession, SessionCmd cmd) {
					// The account service's int failure code is passed through to the caller
					// unchanged.
					error(session,serial,cmd.readInt());
					log.info("[LOGIN]NAME["+req.name
							+"]PARTITION["+req.partition+"]VERSION["+req.version+"]MODEL["+req.model
							+"]CHANNEL["+req.channel+"]GAEMVERSION[" + req.gameVersion + "]RemoteFail");
				}
				
				public void timeout(Session asession, int serial) {
					error(session,serial,1);
					log.info("[LOGIN]NAME["+req.name
							+"]PARTITION["+req.partition+"]VERSION["+req.version+"]MODEL["+req.model
							+"]CHANNEL["+req.channel+"]GAEMVERSION[" + req.gameVersion + "]RemoteTimeout");
				}
			});
		}
	}
	
	/**
	 * Registration is relayed as is and the result is returned; nothing is cached here.
	 */
	protected void accountRegister(int serial,final DefaultSession session,SessionCmd cmd){
		final AccountRegister req=new AccountRegister();
		req.readFrom(cmd);
		req.apiVersion=0;
		server.getAccountSkeleton().getAccountSession().call(Async.invoker(req), new Callback() {					
			public void ok(Session asession, SessionCmd cmd) {
				AccountRegisterResult result=new AccountRegisterResult();
				result.readFrom(cmd);
				session.send(Async.invokeOk(serial, result));
			}
			
			public void fail(Session asession, SessionCmd cmd) {
				error(session,serial,cmd.readInt());
			}
			
			public void timeout(Session asession, int serial) {
				error(session,serial,1);
			}
		});
	}
	
	/**
	 * `trustOnly` selects `decABalanceOnly` instead of `decABalance`. If either throws
	 * `BalanceException`, `updateBalance` is not reached and the caller turns the exception's code
	 * into the failure reply.
	 */
	protected void performLocalBuy(Buy req,CachedBalance cb)throws BalanceException{
		cb.getBBalance();
		if(!req.trustOnly){
			cb.decABalance(req.amount);
		}else{
			cb.decABalanceOnly(req.amount);
		}
		dataCache.updateBalance(cb);
	}
	
	/**
	 * Checks the source of the purchase, debits the cached balance when there is one and replies,
	 * then sends the purchase on to the account service. Without a cached balance, the reply waits
	 * for the account service.
	 */
	protected void buy(int serial,final DefaultSession session,SessionCmd cmd){
		final Buy req=new Buy();
		req.readFrom(cmd);
		
		String partition;
		
		// an "emulogin:" key carries the partition itself instead of a login key
		if(req.key.startsWith("emulogin:")){
			partition=req.key.substring("emulogin:".length());
			ClientDetail clientDetail=clientListManager.getClientDetail((String)session.getAttachment());
			// In the emulogin branch, the calling server's client entry must have partition "*" or
			// exactly the balance partition of the named partition, otherwise code 3. This branch
			// checks neither a login key nor the buy limit.
			if(clientDetail==null||(!"*".equals(clientDetail.getPartition())
					&&!GameAccountServer.getBalancePartition(partition).equals(clientDetail.getPartition()))){
				log.info("ID["+req.accountID+"]Partition["+partition+"]SOURCE["+session.getAttachment()+"]Buy Reject");
				error(session,serial,3);
				return;
			}
		}else{
			// In the normal branch the key must match the account's current login record,
			// otherwise 203; the partition is then taken from that record, not from the request.
			GameAccount ga=loginService.getGameAccount(req.accountID);
			if(ga==null){
				log.info("ID["+req.accountID+"]Key["+req.key+"]Buy Not Found");
				error(session,serial,203);
				return;
			}
			if(!ga.getKey().equals(req.key)){
				log.info("ID["+req.accountID+"]Key["+req.key+"]Buy Not Found");
				error(session,serial,203);
				return;
			}
			partition=ga.getPartition();
			// The buy limit manager is optional; when present, the amount, cast to int, must pass
			// `checkBuy` before any debit, otherwise code 5.
			if(GameAccountServer.buyLimitMgr!=null){
				if(!GameAccountServer.buyLimitMgr.checkBuy(ga.getId(), (int)req.amount)){
					error(session,serial,5);
					return;
				}
			}
		}
		
		log.info("ID["+req.accountID+"]Key["+req.key+"]Partition["
				+partition+"]Serial["+serial+"]Value["+req.amount+"]"+"BuyTry");
		boolean localBuy=false;
		String balancePartition=GameAccountServer.getBalancePartition(partition);
		Object lock=dataCache.getLock(req.accountID);
		// The per-account lock covers the lookup, debit, cache update and reply, so concurrent
		// buys or adds on the same account cannot interleave.
		synchronized(lock){
			CachedBalance cb=dataCache.findBalance(req.accountID, balancePartition);
			if(cb!=null){
				log.info("ID["+req.accountID+"]Key["+req.key+"]Partition["+partition
						+"]Serial["+serial+"]Value["+req.amount+"]AOnly["+req.trustOnly+"]Balance["+cb.getABalance()+"/"+cb.getBBalance()+"]"+"TryLocalBuy");
				try{
					performLocalBuy(req,cb);
				}catch(BalanceException be){
					log.info("ID["+req.accountID+"]Key["+req.key+"]Partition["+partition
							+"]Serial["+serial+"]Value["+req.amount+"]LocalBuyFail:"+be.getCode());
					error(session,serial,be.getCode());
					return;
				}
				BuyResult result=new BuyResult();
				result.apiVersion=0;
				result.accountID=req.accountID;
				result.balancePartition=balancePartition;
				result.amount=req.amount;
				result.balance=cb.getBalance();
				result.bBalance=cb.getBBalance();
				session.send(Async.invokeOk(serial, result));
				// Consumption is recorded only after a successful local debit; a debit that throws
				// returns before this point.
				if(GameAccountServer.buyLimitMgr!=null){
					GameAccountServer.buyLimitMgr.recordConsume(req.accountID, (int)req.amount);
				}
				localBuy=true;
				log.info("ID["+req.accountID+"]Key["+req.key+"]Partition["+partition
						+"]Serial["+serial+"]Value["+req.amount+"]Balance["+result.balance+"]"+"LocalBuyOk");
			}
		}
		req.apiVersion=0;
		// A fresh unique ID is attached on both paths so that a retried request can be matched and
		// removed.
		req.uniqueID=UniqueIDGenerator.generateID();
		if(localBuy){
			// On the local path the request is registered with the retry service before the call.
			// An ok or fail reply removes it, while a timeout leaves it registered. The caller
			// already has its answer, so no reply is sent from these callbacks.
			retryService.addBuyRequest(req);
			server.getAccountSkeleton().getAccountSession().call(Async.invoker(req), new Callback() {					
				public void ok(Session asession, SessionCmd cmd) {
					retryService.removeRetryMessage(req.uniqueID);
				}
				
				public void fail(Session asession, SessionCmd cmd) {
					retryService.removeRetryMessage(req.uniqueID);
				}
				
				public void timeout(Session asession, int serial) {
					
				}
			});
		}else{
			// Remote path: the cache is filled from the returned total and B part before replying,
			// so the next buy on this account can be served locally; consumption is recorded only
			// on ok.
			server.getAccountSkeleton().getAccountSession().call(Async.invoker(req), new Callback() {					
				public void ok(Session asession, SessionCmd cmd) {
					BuyResult result=new BuyResult();
					result.readFrom(cmd);
					Object lock=dataCache.getLock(result.accountID);
					synchronized(lock){
						dataCache.addBalanceToCache(result.accountID, result.balancePartition
								, result.balance-result.bBalance, result.bBalance);
					}
					session.send(Async.invokeOk(serial, result));
					if(GameAccountServer.buyLimitMgr!=null){
						GameAccountServer.buyLimitMgr.recordConsume(req.accountID, (int)req.amount);
					}
					log.info("ID["+req.accountID+"]Key["+req.key+"]Partition["
							+partition+"]Serial["+serial+"]Value["+req.amount+"]Balance["+result.balance+"]"+"RemoteBuyOk");
				}
				public void fail(Session asession, SessionCmd cmd) {
					error(session,serial,cmd.readInt());
					log.info("ID["+req.accountID+"]Key["+req.key+"]Partition["
							+partition+"]Serial["+serial+"]Value["+req.amount+"]RemoteBuyFail");
				}
				public void timeout(Session asession, int serial) {
					error(session,serial,1);
					log.info("ID["+req.accountID+"]Key["+req.key+"]Partition["
							+partition+"]Serial["+serial+"]Value["+req.amount+"]RemoteBuyTimeout");
				}
			});
		}
	}
	
	/**
	 * `loginService.logout` is given the key and this session's server ID. The logout is sent on
	 * to the account service as a one-way notify only when it returns a record, and the caller
	 * never gets a reply.
	 */
	protected void accountLogout(int serial,DefaultSession session,SessionCmd cmd){
		AccountLogout req=new AccountLogout();
		req.readFrom(cmd);
		log.info("[LOGOUT]ID["+req.accountID+"]KEY["+req.key+"]");
		GameAccount ld=loginService.logout(req.accountID, req.key, (String)session.getAttachment());
		if(ld!=null){
			req.apiVersion=0;
			server.getAccountSkeleton().getAccountSession().send(Async.notify(req));
		}
	}
	
	/**
	 * Shared relay for requests whose success carries no data. An ok is answered with an empty ok
	 * reply, so any payload in the remote result is dropped; failure codes are passed through and
	 * a timeout gives code 1.
	 */
	protected void forwardToAccount(final DefaultSession session,final int serial,IServerMessage msg)
	{
		server.getAccountSkeleton().getAccountSession().call(Async.invoker(msg),
				new Callback()
				{
					public void ok(Session asession, SessionCmd cmd) {
						session.send(Async.invokeOk(serial));
					}
				
					public void fail(Session asession, SessionCmd cmd) {
						error(session,serial,cmd.readInt());
					}
				
					public void timeout(Session asession, int serial) {
						error(session,serial,1);
					}
				});
	}
	
	/**
	 * Relayed through `forwardToAccount`; the cached identity and account are not touched here.
	 */
	protected void modifyPassword(int serial,DefaultSession session,SessionCmd cmd){
		ModifyPassword req=new ModifyPassword();
		req.readFrom(cmd);
		forwardToAccount(session, serial, req);
	}
	
	protected void changeAccountStatus(int serial,DefaultSession session,SessionCmd cmd){
		ChangeAccountStatus req=new ChangeAccountStatus();
		req.readFrom(cmd);
		forwardToAccount(session, serial, req);
	}
	
	/**
	 * Credits a balance from a calling server that is allowed to touch the partition. The local
	 * and remote paths follow the same pattern as `buy`.
	 */
	protected void addBalance(final int serial,final DefaultSession session,SessionCmd cmd){
		final AddBalance req=new AddBalance();
		req.readFrom(cmd);
		
		ClientDetail clientDetail=clientListManager.getClientDetail((String)session.getAttachment());
		
		String balancePartition=GameAccountServer.getBalancePartition(req.partition);
		
		// Partition "*" on the calling server's client entry allows any partition; otherwise the
		// mapped balance partition must match exactly, or the request is rejected with code 3.
		if(!"*".equals(clientDetail.getPartition()))
			if(!balancePartition.equals(clientDetail.getPartition())){
				log.info("[ADD_BALANCE_REJECT]ID["+req.accountID+"]PARTITION["+req.partition+"]VALUE["+req.amount+"]SOURCE["+session.getAttachment()+"]");
				error(session,serial,3);
				return;
			}
		
		log.info("ID["+req.accountID+"]Value["+req.amount+"]Reason["+req.reason+"]"+"Partition["+req.partition+"]AddBalanceTry");
		
		// Checked after the partition test: a negative amount gives code 6, while zero is
		// accepted.
		if(req.amount<0){
			error(session,serial,6);
			return;
		}
		
		boolean localAdd=false;
		Object lock=dataCache.getLock(req.accountID);
		synchronized(lock){
			CachedBalance cb=dataCache.findBalance(req.accountID, balancePartition);
			if(cb!=null){
				// A positive `money` field credits the A part; zero or negative credits the B
				// part. The amount is the same in both cases.
				if (req.money > 0) {
					cb.addABalance(req.amount);
				} else {
					cb.addBBalance(req.amount);
				}
				
				dataCache.updateBalance(cb);
				AddBalanceResult result=new AddBalanceResult();
				result.apiVersion=0;
				result.accountID=req.accountID;
				result.amount=req.amount;
				result.balancePartition=balancePartition;
				result.balance=cb.getBalance();
				result.bBalance=cb.getBBalance();
				session.send(Async.invokeOk(serial, result));
				localAdd=true;
				log.info("ID["+req.accountID+"]Value["+req.amount+"]Reason["+req.reason+"]"+"Partition["+req.partition+"]LocalAddBalanceOk");
			}
		}
		req.apiVersion=0;
		req.uniqueID=UniqueIDGenerator.generateID();
		// Same retry handling as the local buy: registered before the call, removed on ok or fail,
		// left registered on timeout.
		if(localAdd){
			retryService.addAddBalanceRequest(req);
			server.getAccountSkeleton().getAccountSession().call(Async.invoker(req), new Callback() {					
				public void ok(Session asession, SessionCmd cmd) {
					retryService.removeRetryMessage(req.uniqueID);
				}
				
				public void fail(Session asession, SessionCmd cmd) {
					retryService.removeRetryMessage(req.uniqueID);
				}
				
				public void timeout(Session asession, int serial) {
					
				}
			});
		}else{
			// Remote path: the cache is filled from the returned total minus B and from B, then
			// the result is relayed to the caller.
			server.getAccountSkeleton().getAccountSession().call(Async.invoker(req), new Callback() {
				public void ok(Session asession, SessionCmd cmd) {
					AddBalanceResult result=new AddBalanceResult();
					result.readFrom(cmd);
					Object lock=dataCache.getLock(result.accountID);
					synchronized(lock){
						dataCache.addBalanceToCache(result.accountID, result.balancePartition
								, result.balance-result.bBalance, result.bBalance);
					}
					session.send(Async.invokeOk(serial, result));
					log.info("ID["+req.accountID+"]Value["+req.amount+"]Reason["+req.reason+"]"
							+"Partition["+req.partition+"]RemoteAddBalanceOk");
				}
				public void fail(Session asession, SessionCmd cmd) {
					error(session,serial,cmd.readInt());
					log.info("ID["+req.accountID+"]Value["+req.amount+"]Reason["+req.reason+"]"
							+"Partition["+req.partition+"]RemoteAddBalanceFail");
				}
				
				public void timeout(Session asession, int serial) {
					error(session,serial,1);
					log.info("ID["+req.accountID+"]Value["+req.amount+"]Reason["+req.reason+"]"
							+"Partition["+req.partition+"]RemoteAddBalanceTimeout");
				}
			});
		}
	}
	
	/**
	 * Sent to the account service as a one-way notify; the caller gets no reply.
	 */
	protected void phoneNotify(int serial,DefaultSession session,SessionCmd cmd){
		PhoneNotify req=new PhoneNotify();
		req.readFrom(cmd);
		req.apiVersion=0;
		server.getAccountSkeleton().getAccountSession().send(Async.notify(req));
	}
	
	protected void accountRename(int serial,final DefaultSession session,SessionCmd cmd){
		AccountRename req=new AccountRename();
		req.readFrom(cmd);
		forwardToAccount(session, serial, req);
	}
	
	protected void createAccountAlias(final int serial,final DefaultSession session,SessionCmd cmd){
		CreateAccountAlias req = new CreateAccountAlias();
		req.readFrom(cmd);
		forwardToAccount(session, serial, req);
	}
	
	protected void deleteAccountAlias(final int serial,final DefaultSession session,SessionCmd cmd){
		DeleteAccountAlias req = new DeleteAccountAlias();
		req.readFrom(cmd);
		forwardToAccount(session, serial, req);
	}
	
	/**
	 * Unlike `forwardToAccount`, this relays the remote result payload back to the caller.
	 */
	protected void queryAccountAlias(final int serial,final DefaultSession session,SessionCmd cmd){
		QueryAccountAlias req = new QueryAccountAlias();
		req.readFrom(cmd);
		req.apiVersion=0;
		server.getAccountSkeleton().getAccountSession().call(Async.invoker(req),
				new Callback()
				{
					public void ok(Session asession, SessionCmd cmd) {
						QueryAccountAliasResult result=new QueryAccountAliasResult();
						result.readFrom(cmd);
						session.send(Async.invokeOk(serial, result));
					}
					public void fail(Session asession, SessionCmd cmd) {
						error(session,serial,cmd.readInt());
					}
				
					public void timeout(Session asession, int serial) {
						error(session,serial,1);
					}
				});
	}
	
	/**
	 * Same relay pattern as `queryAccountAlias`, returning the remote result payload to the
	 * caller.
	 */
	protected void queryAliasName(final int serial,final DefaultSession session,SessionCmd cmd){
		QueryAliasName req = new QueryAliasName();
		req.readFrom(cmd);
		req.apiVersion=0;
		
		server.getAccountSkeleton().getAccountSession().call(Async.invoker(req),
				new Callback()
				{
					public void ok(Session asession, SessionCmd cmd) {
						QueryAliasNameResult result=new QueryAliasNameResult();
						result.readFrom(cmd);
						session.send(Async.invokeOk(serial, result));
					}
				
					public void fail(Session asession, SessionCmd cmd) {
						error(session,serial,cmd.readInt());
					}
				
					public void timeout(Session asession, int serial) {
						error(session,serial,1);
					}
				});
	}
}
