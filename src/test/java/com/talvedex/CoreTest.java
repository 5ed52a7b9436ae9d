/*
 * Exercises the app's HTTP and TCP cores directly against the stub server, with no activity
 * involved. Login goes through the HttpNetwork singleton with a callback that stores the reply,
 * and each test waits with StubServer.await until the reply arrives. The room test sets Global.uid
 * and a topic on the RoomController singleton, connects TCPNetwork on a separate thread, and
 * collects the room events until room info arrives. It then leaves the room.
 */
package com.talvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.tcp.TCPNetwork;
import com.talvedex.controller.RoomController;
import com.talvedex.controller.RoomEventListener;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's core as TalvedexApplication joins it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	private HttpResponsePacket login(String account, String password) throws Exception {
		HttpRequest.LoginRequest login = new HttpRequest.LoginRequest();
		login.account = account;
		login.password = password;
		// A one-element array lets the callback lambda store the reply; it stays null until the
		// callback runs.
		HttpResponsePacket[] reply = new HttpResponsePacket[1];
		HttpNetwork.getInstance().request(login, (cmd, response) -> reply[0] = response);
		StubServer.await(() -> reply[0] != null);
		return reply[0];
	}

	@Test
	public void logsInWithARegisteredAccount() throws Exception {
		HttpResponsePacket reply = login("13800000001", "123456");
		// The reply's data is decoded with the type that the login request declares for its
		// response.
		HttpStruct.UserInfo user = reply.getData(new HttpRequest.LoginRequest().getResponseType());
		assertEquals(0, reply.code);
		assertEquals("10001", user.id);
		assertEquals("13800000001", user.mobile);
	}

	@Test
	public void wrongPasswordGivesTheServersCodeAndMessage() throws Exception {
		HttpResponsePacket reply = login("13800000001", "wrong");
		assertNotEquals(0, reply.code);
		assertEquals("帐号或密码错误", reply.message);
	}

	@Test
	public void roomControllerEntersTheSeededRoom() throws Exception {
		// The same id that the login test sees for the registered account.
		Global.uid = "10001";
		List<Integer> events = new ArrayList<>();
		RoomController room = RoomController.getInstance();
		room.setEventListener(new RoomEventListener() {
			@Override
			public void onRoomFailed() {
			}

			@Override
			public void onRoomEvent(int eventType, Object[] args) {
				// Any ENTER event must report success in its first argument; all events are
				// recorded in order.
				if (eventType == ENTER) {
					assertTrue((Boolean) args[0]);
				}
				events.add(eventType);
			}
		});
		HttpStruct.Topic topic = new HttpStruct.Topic();
		topic.id = 1;
		room.setTopic(topic);
		// Connected on its own thread so that the test thread stays free to poll events in the
		// await below.
		new Thread(() -> TCPNetwork.getInstance().connect()).start();
		StubServer.await(() -> events.contains(RoomEventListener.ROOM_INFO));
		// ENTER must come before every other event, including ROOM_INFO.
		assertEquals(RoomEventListener.ENTER, (int) events.get(0));
		assertEquals(101, room.getCurrentAuction().gid);
		// Leaves the room so that the singleton controller is not left inside it afterwards.
		room.exitRoom();
	}
}
