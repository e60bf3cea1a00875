/*
 * start binds a Server with this object as both its call processor and its session lifecycle, then
 * a daemon thread sleeps 20 ms and calls update on a snapshot of the sessions, over and over.
 * process dispatches on the invoke id. It handles server login, account login, register, buy,
 * balance add, phone, check-or-create and verify itself, and passes any other id to
 * processAccount. processAccount reads the account id by reflection from the message's accId or
 * accountID field (by alias for 521), then replies with an ok, an answer or a notice; an id it
 * does not know gets no reply. Balances are kept per account id and partition and are created on
 * first use.
 */
package com.xy.account;

import com.xy.account.protocol.*;
import com.xy.gameaccount.cache.CachedBalance;
import com.xy.gameaccount.util.BalanceException;
import com.xy.net.call.Async;
import com.xy.net.call.AsyncProcessor;
import com.xy.net.call.DefaultSessionCmdHandler;
import com.xy.net.tcp.DefaultSession;
import com.xy.net.tcp.ISessionLifeCycle;
import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.Server;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * Plain stand-in for the central account server, which this project does not hold. It listens on
 * config.properties' accountip/accountport, lets in the game account server named by serverid and
 * password, and keeps accounts, aliases, balances and role servers in memory. Fail codes: 201
 * unknown name or wrong password, 101 name taken, 5 short balance.
 */
public class AccountServer implements AsyncProcessor, ISessionLifeCycle, Runnable {
	private static final Logger log = Logger.getLogger(AccountServer.class);

	public static class Account {
		public int id, status = 1;
		public String name, password, phone;
		long createTime = System.currentTimeMillis();
		Set<String> aliases = new LinkedHashSet<String>();
		Map<String, Set<String>> roleServers = new HashMap<String, Set<String>>();

		String serverIds(String gameVersion) {
			Set<String> s = roleServers.get(gameVersion);
			return s == null ? "" : String.join(",", s);
		}
	}

	private Configuration configuration;
	public final Vector<DefaultSession> sessions = new Vector<DefaultSession>();
	public final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
	private Map<String, Account> names = new HashMap<String, Account>();
	private Map<String, Account> aliases = new HashMap<String, Account>();
	private Map<String, CachedBalance> balances = new HashMap<String, CachedBalance>();

	public AccountServer(Configuration configuration) {
		this.configuration = configuration;
	}

	public void start() throws Exception {
		DefaultSessionCmdHandler handler = new DefaultSessionCmdHandler();
		handler.setAsyncProcessor(this);
		Server server = new Server(configuration.getString("accountip"), configuration.getInt("accountport"));
		server.setSessionCmdHandler(handler);
		server.setSessionLifeCycle(this);
		server.bind();
		Thread t = new Thread(this, "AccountServerUpdator");
		t.setDaemon(true);
		t.start();
		log.info("account server stand-in listening on " + configuration.getInt("accountport"));
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(20);
				for (DefaultSession s : sessions.toArray(new DefaultSession[0])) {
					s.update();
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}

	public void sessionCreated(Session session) {
		sessions.add((DefaultSession) session);
	}

	public void sessionRemoved(Session session) {
		sessions.remove(session);
	}

	/** Creates an account. Returns null when the name is taken. */
	private synchronized Account create(String name, String password) {
		if (names.containsKey(name) || aliases.containsKey(name)) {
			return null;
		}
		Account a = new Account();
		a.id = accounts.size() + 1;
		a.name = name;
		a.password = password;
		accounts.put(a.id, a);
		names.put(name, a);
		return a;
	}

	private CachedBalance balance(int id, String partition) {
		CachedBalance cb = balances.get(id + "_" + partition);
		if (cb == null) {
			cb = new CachedBalance();
			cb.setId(id);
			cb.setPartition(partition);
			balances.put(id + "_" + partition, cb);
		}
		return cb;
	}

	private void fail(Session session, int serial, int code) {
		SessionCmd cmd = Async.invokeFail(serial);
		cmd.writeInt(code);
		session.send(cmd);
	}

	private static <T extends IServerMessage> T read(T msg, SessionCmd cmd) {
		msg.readFrom(cmd);
		return msg;
	}

	public synchronized void process(int invokeId, int serial, Session session, SessionCmd cmd) {
		switch (invokeId) {
		case 1: {
			ServerLogin m = read(new ServerLogin(), cmd);
			if (m.serverID.equals(configuration.getString("serverid")) && m.password.equals(configuration.getString("password"))) {
				session.send(Async.invokeOk(serial));
			} else {
				SessionCmd ret = Async.invokeFail(serial);
				ret.writeString("incorrect password");
				session.send(ret);
			}
			return;
		}
		case 501: {
			AccountLogin m = read(new AccountLogin(), cmd);
			Account a = names.get(m.name);
			if (a == null) a = aliases.get(m.name);
			if (a == null || !a.password.equals(m.password)) {
				fail(session, serial, 201);
			} else if (a.status != 1) {
				fail(session, serial, a.status == 2 ? 205 : 206);
			} else {
				CachedBalance cb = balance(a.id, m.partition);
				AccountLoginResult r = new AccountLoginResult();
				r.accountID = a.id;
				r.name = a.name;
				r.password = a.password;
				r.balancePartition = m.partition;
				r.balance = cb.getBalance();
				r.bBalance = cb.getBBalance();
				r.lastLoginTime = System.currentTimeMillis();
				r.createTime = a.createTime;
				r.channel = m.channel;
				r.gameVersion = m.gameVersion;
				session.send(Async.invokeOk(serial, r));
			}
			return;
		}
		case 502: {
			AccountRegister m = read(new AccountRegister(), cmd);
			Account a = create(m.name, m.password);
			if (a == null) {
				fail(session, serial, 101);
				return;
			}
			AccountRegisterResult r = new AccountRegisterResult();
			r.accountID = a.id;
			r.name = a.name;
			session.send(Async.invokeOk(serial, r));
			return;
		}
		case 504: {
			Buy m = read(new Buy(), cmd);
			if (!accounts.containsKey(m.accountID)) {
				fail(session, serial, 201);
				return;
			}
			CachedBalance cb = balance(m.accountID, m.partition);
			try {
				if (m.trustOnly) cb.decABalanceOnly(m.amount);
				else cb.decABalance(m.amount);
			} catch (BalanceException e) {
				fail(session, serial, e.getCode());
				return;
			}
			BuyResult r = new BuyResult();
			r.accountID = m.accountID;
			r.balancePartition = m.partition;
			r.amount = m.amount;
			r.balance = cb.getBalance();
			r.bBalance = cb.getBBalance();
			session.send(Async.invokeOk(serial, r));
			return;
		}
		case 510: {
			AddBalance m = read(new AddBalance(), cmd);
			if (!accounts.containsKey(m.accountID)) {
				fail(session, serial, 201);
				return;
			}
			CachedBalance cb = balance(m.accountID, m.partition);
			if (m.money > 0) cb.addABalance(m.amount);
			else cb.addBBalance(m.amount);
			AddBalanceResult r = new AddBalanceResult();
			r.accountID = m.accountID;
			r.amount = m.amount;
			r.balancePartition = m.partition;
			r.balance = cb.getBalance();
			r.bBalance = cb.getBBalance();
			session.send(Async.invokeOk(serial, r));
			BalanceChange n = new BalanceChange();
			n.accountID = m.accountID;
			n.balancePartition = m.partition;
			n.balance = r.balance;
			n.bBalance = r.bBalance;
			session.send(Async.notify(n));
			return;
		}
		case 511: {
			PhoneNotify m = read(new PhoneNotify(), cmd);
			if (accounts.containsKey(m.accountID)) accounts.get(m.accountID).phone = m.phone;
			return;
		}
		case 522: {
			AccountCheckOrCreate m = read(new AccountCheckOrCreate(), cmd);
			Account a = names.get(m.uname);
			if (a == null) a = create(m.uname, m.pwd);
			if (!a.password.equals(m.pwd)) {
				fail(session, serial, 201);
				return;
			}
			m.accId = a.id;
			m.serverIds = a.serverIds(m.gameVersion);
			session.send(Async.invokeOk(serial, m));
			return;
		}
		case 525: {
			AccountVerify m = read(new AccountVerify(), cmd);
			Account a = names.get(m.accName);
			if (a == null || !a.password.equals(m.accPass)) fail(session, serial, 201);
			else session.send(Async.invokeOk(serial));
			return;
		}
		}
		processAccount(invokeId, serial, session, cmd);
	}

	/** The calls about one existing account; an unknown account id fails 201. */
	private void processAccount(int invokeId, int serial, Session session, SessionCmd cmd) {
		IServerMessage msg;
		switch (invokeId) {
		case 508: msg = new ModifyPassword(); break;
		case 509: msg = new ChangeAccountStatus(); break;
		case 512: msg = new AccountRename(); break;
		case 513: msg = new CreateAccountAlias(); break;
		case 514: msg = new DeleteAccountAlias(); break;
		case 519: msg = new QueryAccountAlias(); break;
		case 521: msg = new QueryAliasName(); break;
		case 523: msg = new AccountRoleExistServers(); break;
		case 524: msg = new AccountRoleChange(); break;
		default: return;
		}
		msg.readFrom(cmd);
		int id = 0;
		try {
			id = msg.getClass().getField(invokeId >= 523 ? "accId" : "accountID").getInt(msg);
		} catch (ReflectiveOperationException e) {
			// QueryAliasName names the account by an alias
		}
		Account a = invokeId == 521 ? aliases.get(((QueryAliasName) msg).alias) : accounts.get(id);
		if (a == null) {
			fail(session, serial, 201);
			return;
		}
		IServerMessage answer = null;
		IServerMessage notice = null;
		switch (invokeId) {
		case 508: {
			ModifyPassword m = (ModifyPassword) msg;
			if (!a.password.equals(m.oldPassword)) {
				fail(session, serial, 201);
				return;
			}
			a.password = m.newPassword;
			notice = statusNotify(a);
			break;
		}
		case 509:
			a.status = ((ChangeAccountStatus) msg).status;
			notice = statusNotify(a);
			break;
		case 512: {
			String newName = ((AccountRename) msg).newName;
			if (names.containsKey(newName) || aliases.containsKey(newName)) {
				fail(session, serial, 101);
				return;
			}
			ForceRenameNotify n = new ForceRenameNotify();
			n.accountID = a.id;
			n.oldName = a.name;
			n.newName = newName;
			names.remove(a.name);
			a.name = newName;
			names.put(newName, a);
			notice = n;
			break;
		}
		case 513: {
			String alias = ((CreateAccountAlias) msg).alias;
			if (names.containsKey(alias) || aliases.containsKey(alias)) {
				fail(session, serial, 101);
				return;
			}
			a.aliases.add(alias);
			aliases.put(alias, a);
			break;
		}
		case 514: {
			String alias = ((DeleteAccountAlias) msg).alias;
			if (!a.aliases.remove(alias)) {
				fail(session, serial, 201);
				return;
			}
			aliases.remove(alias);
			AliasDeletedNotify n = new AliasDeletedNotify();
			n.name = alias;
			notice = n;
			break;
		}
		case 519: {
			QueryAccountAliasResult r = new QueryAccountAliasResult();
			r.accountID = a.id;
			r.aliases = String.join(",", a.aliases);
			answer = r;
			break;
		}
		case 521: {
			QueryAliasNameResult r = new QueryAliasNameResult();
			r.alias = ((QueryAliasName) msg).alias;
			r.accountID = a.id;
			r.name = a.name;
			answer = r;
			break;
		}
		case 523: {
			AccountRoleExistServers m = (AccountRoleExistServers) msg;
			m.serverIds = a.serverIds(m.gameVersion);
			answer = m;
			break;
		}
		case 524: {
			AccountRoleChange m = (AccountRoleChange) msg;
			if (!a.roleServers.containsKey(m.gameVersion)) {
				a.roleServers.put(m.gameVersion, new LinkedHashSet<String>());
			}
			a.roleServers.get(m.gameVersion).add(m.serverID);
			AccountRoleChangeResult r = new AccountRoleChangeResult();
			r.accId = a.id;
			r.uname = a.name;
			r.gameVersion = m.gameVersion;
			r.serverids = a.serverIds(m.gameVersion);
			answer = r;
			break;
		}
		}
		session.send(answer == null ? Async.invokeOk(serial) : Async.invokeOk(serial, answer));
		if (notice != null) {
			session.send(Async.notify(notice));
		}
	}

	private static AccountStatusNotify statusNotify(Account a) {
		AccountStatusNotify n = new AccountStatusNotify();
		n.accountID = a.id;
		n.status = a.status;
		n.name = a.name;
		n.password = a.password;
		return n;
	}

	public static void main(String[] args) throws Exception {
		new AccountServer(new PropertiesConfiguration("config.properties")).start();
		Thread.currentThread().join();
	}
}
