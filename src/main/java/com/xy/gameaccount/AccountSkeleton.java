/*
 * Keeps a client connection to the account server and applies the notifications it pushes. start
 * launches an updater thread that calls update on the current session every 20 ms, then connects;
 * when the session is created it is stored and a ServerLogin built from configuration is sent.
 * Incoming commands reach process, which routes them by invoke id to handlers that change
 * DataCache entries under the per-account lock and, for a logged-in account, notify that account's
 * world session found through WorldStub. accountSession is the shared state: set on creation,
 * cleared when that same session is removed.
 */
package com.xy.gameaccount;

import com.xy.account.protocol.AccountStatusNotify;
import com.xy.account.protocol.AliasDeletedNotify;
import com.xy.account.protocol.BalanceChange;
import com.xy.account.protocol.ForceLogout;
import com.xy.account.protocol.ForceRenameNotify;
import com.xy.account.protocol.RemoveBalanceCacheNotify;
import com.xy.account.protocol.ServerLogin;
import com.xy.gameaccount.cache.CachedAccount;
import com.xy.gameaccount.cache.CachedBalance;
import com.xy.gameaccount.cache.DataCache;
import com.xy.gameaccount.cache.GameAccount;
import com.xy.net.call.Async;
import com.xy.net.call.AsyncProcessor;
import com.xy.net.call.Callback;
import com.xy.net.call.DefaultSessionCmdHandler;
import com.xy.net.tcp.Client;
import com.xy.net.tcp.DefaultSession;
import com.xy.net.tcp.ISessionLifeCycle;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public class AccountSkeleton implements Runnable,AsyncProcessor {
	private static final Logger log=Logger.getLogger(AccountSkeleton.class);
	private GameAccountServer server;
	private Configuration configuration;
	/**
	 * Null until the client session is created and again after it is removed; read by the updater
	 * thread and by getAccountSession callers.
	 */
	private DefaultSession accountSession;
	private LoginService loginService;
	private DataCache dataCache;
	public AccountSkeleton(GameAccountServer server,Configuration configuration,LoginService loginService,DataCache dataCache){
		this.server=server;
		this.configuration=configuration;
		this.loginService=loginService;
		this.dataCache=dataCache;
	}
	public DefaultSession getAccountSession() {
		return accountSession;
	}
	/**
	 * The loop never exits; exceptions from a sleep or an update are logged, so one failing update
	 * does not stop later ones.
	 */
	public void run(){
		while(true){
			try{
				Thread.sleep(20);
				if (accountSession != null) accountSession.update();
			}catch(Exception e){
				log.error(e,e);
			}
		}
	}
	public void start() throws Exception{
		// The updater thread starts before connecting; until sessionCreated stores a session it
		// only sleeps, since run skips a null session.
		new Thread(this, "AccountSessionUpdator").start();
		DefaultSessionCmdHandler cmdHandler=new DefaultSessionCmdHandler();
		cmdHandler.setAsyncProcessor(this);
		Client client=new Client(configuration.getString("accountip"),configuration.getInt("accountport"),true);
		client.setSessionCmdHandler(cmdHandler);
		client.setSessionLifeCycle(new ISessionLifeCycle(){
			public void sessionCreated(Session session) {
				accountSession=(DefaultSession)session;
				ServerLogin msg=new ServerLogin();
				msg.apiVersion=0;
				msg.serverID=configuration.getString("serverid");
				msg.password=configuration.getString("password");
				accountSession.call(Async.invoker(msg), new Callback(){
					public void ok(Session session, SessionCmd cmd) {
						log.info("login account server ok");
					}
					// A rejected login or a timeout closes the session instead of keeping a link
					// that did not log in.
					public void fail(Session session, SessionCmd cmd) {
						log.info("[ERROR]fail to login account server, cause="+cmd.readString());
						((DefaultSession)session).close();					}
					public void timeout(Session session, int serial) {
						log.info("[ERROR]fail to login account server");
						((DefaultSession)session).close();
					}
					
				});
			}
			public void sessionRemoved(Session session) {
				// Clears the field only when the removed session is the current one, so removal of
				// an older session does not drop a newer link.
				if(accountSession==session)accountSession=null;
			}
		});
		// A failed connect is logged, not thrown, so launch goes on and accountSession stays null.
		try{
			client.connect();
		}catch(Exception e){
			log.error(e.toString(), e);
		}

	}
	/**
	 * Ids without a case are ignored; each handler gets the session cast to DefaultSession.
	 */
	public void process(int invokeId,int serial,Session session,SessionCmd cmd){
				switch(invokeId) {
				case 507: balanceChange(serial, (DefaultSession)session, cmd); break;
				case 515: forceRenameNotify(serial,(DefaultSession)session,cmd);break;
				case 516: accountStatusNotify(serial,(DefaultSession)session,cmd);break;
				case 517: removeBalanceCacheNotify(serial,(DefaultSession)session,cmd);break;
				case 518: aliasDeletedNotify(serial,(DefaultSession)session,cmd);break;
				}
	}
	protected void forceRenameNotify(int serial,DefaultSession session,SessionCmd cmd){
		ForceRenameNotify msg=new ForceRenameNotify();
		msg.readFrom(cmd);
		Object lock=dataCache.getLock(msg.accountID);
		synchronized(lock){
			CachedAccount ca=dataCache.findAccount(msg.accountID);
			if(ca!=null){
				ca.setName(msg.newName);
				dataCache.updateAccount(ca);
			}
			// The old name's identity entry is deleted even when the account is not cached.
			dataCache.deleteAccountIdentity(msg.oldName);
		}
	}
	protected void accountStatusNotify(int serial,DefaultSession session,SessionCmd cmd){
		AccountStatusNotify msg=new AccountStatusNotify();
		msg.readFrom(cmd);
		Object lock=dataCache.getLock(msg.accountID);
		synchronized(lock){
			CachedAccount ca=dataCache.findAccount(msg.accountID);
			if(ca!=null){
				ca.setState(msg.status);
				ca.setName(msg.name);
				ca.setPassword(msg.password);
				dataCache.updateAccount(ca);
			}
			dataCache.deleteAccountIdentity(msg.name);
		}
		// The logout check runs after the lock is released and looks up the login record, not the
		// cache.
		GameAccount ca=loginService.getGameAccount(msg.accountID);
		if (ca!=null) {
			// any status other than 1 forces the logged-in user out
			if (msg.status!=1) {
				DefaultSession userSession=server.getWorldStub().findSession(ca.getServerId());
				if(userSession!=null){
					ForceLogout fm=new ForceLogout();
					fm.apiVersion=0;
					fm.accountID=ca.getId();
					fm.key=ca.getKey();
					userSession.send(Async.notify(fm));
				}
			}
		}
		
	}
	/**
	 * Only an existing cached balance for the account and partition is deleted; a missing one is a
	 * no-op.
	 */
	protected void removeBalanceCacheNotify(int serial,DefaultSession session,SessionCmd cmd){
		RemoveBalanceCacheNotify msg=new RemoveBalanceCacheNotify();
		msg.readFrom(cmd);
		CachedBalance cb=dataCache.findBalance(msg.accountID, msg.balancePartition);
		if(cb!=null){
			dataCache.deleteBalance(cb);
		}
	}
	protected void aliasDeletedNotify(int serial,DefaultSession session,SessionCmd cmd){
		AliasDeletedNotify msg=new AliasDeletedNotify();
		msg.readFrom(cmd);
		dataCache.deleteAccountIdentity(msg.name);
	}
	
	protected void balanceChange(int serial,DefaultSession session,SessionCmd cmd){
		BalanceChange msg=new BalanceChange();
		msg.readFrom(cmd);
		Object lock=dataCache.getLock(msg.accountID);
		synchronized(lock){
			CachedBalance cb=dataCache.findBalance(msg.accountID, msg.balancePartition);
			if(cb!=null){
				// A is stored as balance minus bBalance: balance 100 with bBalance 30 gives A 70
				// and B 30.
				cb.setABalance(msg.balance - msg.bBalance);
				cb.setBBalance(msg.bBalance);
				dataCache.updateBalance(cb);
			}
		}	
		// The same message object is forwarded to the world session of the server the account
		// logged in through, with apiVersion reset to 0.
		GameAccount ca=loginService.getGameAccount(msg.accountID);
		if(ca!=null){
			DefaultSession userSession=server.getWorldStub().findSession(ca.getServerId());
			if(userSession!=null){
				msg.apiVersion=0;
				userSession.send(Async.notify(msg));
			}
		}
	}
}
