/*
 * Stand-in for the payment gateway, a server that can't be had here: a small HTTP server on
 * 127.0.0.1 (a free port) with a bank list, the sessions it has opened, each customer's balance
 * and a record of every transaction. Every answer is computed from the request and that state.
 * Point the app at it with the system property aeps.gateway = url.
 */
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

class Gateway : AutoCloseable {
    private class Session(val authKey: String, val member: String)
    private class Record(val uid: String, val json: JSONObject)

    private val banks = linkedMapOf(
        607001L to "Sample State Bank",
        607002L to "Sample Gramin Bank",
        607003L to "Sample Co-operative Bank"
    )
    private val openingBalance = 10000.0
    private val sessions = HashMap<String, Session>()
    private val balances = HashMap<String, Double>()
    private val records = LinkedHashMap<String, Record>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { exchange -> reply(exchange) }
        server.start()
    }

    /** A session as the gateway hands it to a calling app. */
    @Synchronized
    fun openSession(sessionId: String, authKey: String, member: String) {
        sessions[sessionId] = Session(authKey, member)
    }

    @Synchronized
    fun balanceOf(uid: String): Double = balances[uid] ?: openingBalance

    override fun close() = server.stop(0)

    private fun reply(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&")
            .filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = exchange.requestURI.path
        val method = Regex("Method=(\\d+)").find(exchange.requestURI.query ?: "")?.groupValues?.get(1)
        val body = synchronized(this) {
            when {
                path == "/NPWAPI/AEPS1Service.ashx" && method == "1" ->
                    JSONArray(banks.map { JSONObject().put("IIN", it.key).put("BankName", it.value) }).toString()
                path == "/NPWAPIWH/AEPS1Service.ashx" && method != null -> transaction(method, form).toString()
                path == "/NPWAPI/AppService.asmx/NPWA_AEPSTrnRecData" -> receipt(form).toString()
                path == "/NPWAPI/AppService.asmx/NPWA_SessionClose" -> closeSession(form).toString()
                else -> null
            }
        }
        val bytes = (body ?: "Not found").toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun session(sessionId: String?, authKey: String?): Session? =
        sessions[sessionId]?.takeIf { it.authKey == authKey }

    private fun transaction(method: String, form: Map<String, String>): JSONObject {
        val request = JSONObject(String(Base64.getMimeDecoder().decode(form["CData"] ?: ""), Charsets.UTF_8))
        val session = session(request.optString("SSNID"), request.optString("ASKEY"))
        val uid = request.optString("UID")
        val amount = request.optDouble("AMT", 0.0)
        val bank = banks[request.optLong("BIN")]
        val debit = method == "2" || method == "5"
        val pid = request.optString("RDCI").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
        val error = when {
            session == null -> "Invalid session"
            method !in listOf("2", "3", "4", "5") -> "Invalid method"
            !uid.matches(Regex("\\d{12}")) -> "Invalid Aadhaar number"
            !request.optString("CNO").matches(Regex("\\d{10}")) -> "Invalid mobile number"
            bank == null -> "Invalid bank"
            !pid.startsWith("<PidData>") || !pid.contains("errCode=\"0\"") -> "Biometric authentication failed"
            debit && amount <= 0 -> "Invalid amount"
            debit && amount > balanceOf(uid) -> "Insufficient balance"
            else -> null
        }
        if (error != null) return JSONObject().put("Error", error)
        val balance = balanceOf(uid) - if (debit) amount else 0.0
        balances[uid] = balance
        val type = mapOf("2" to "Cash Withdrawal", "3" to "Balance Enquiry", "4" to "Mini Statement", "5" to "Aadhaar Pay")[method]!!
        val statement = records.values.filter { it.uid == uid }.takeLast(5).joinToString("") {
            "<tr><td>${it.json.getString("TRNDATE")}</td><td>${it.json.getString("TRNTYP")}</td><td>${it.json.getString("AMT")}</td><td>${it.json.getString("ABL")}</td></tr>"
        }
        val number = records.size + 1
        val trnId = "TXN%06d".format(number)
        records[trnId] = Record(uid, JSONObject()
            .put("FRNM", session!!.member).put("TRNID", trnId).put("ARNO", "%012d".format(500000000000L + number))
            .put("TRNTYP", type).put("TRNDATE", SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ROOT).format(Date()))
            .put("BKNM", bank).put("CMOBNO", request.optString("CNO")).put("UIDVID", "XXXXXXXX" + uid.takeLast(4))
            .put("BRNO", "%012d".format(700000000000L + number)).put("STATUS", "Success")
            .put("AMT", money(if (debit) amount else 0.0)).put("CCF", money(0.0)).put("ABL", money(balance)))
        val success = when (method) {
            "2" -> "Cash withdrawal of Rs. ${money(amount)} successful. Available balance Rs. ${money(balance)}"
            "3" -> "Balance enquiry successful. Available balance Rs. ${money(balance)}"
            "4" -> "<table><tr><th>Date</th><th>Type</th><th>Amount</th><th>Balance</th></tr>$statement</table>"
            else -> "Aadhaar Pay of Rs. ${money(amount)} successful."
        }
        return JSONObject().put("Success", success).put("TrnID", trnId)
    }

    private fun receipt(form: Map<String, String>): JSONObject {
        val record = records[Regex("<TID>(.*)</TID>").find(form["CData"] ?: "")?.groupValues?.get(1)]
        return when {
            session(form["SSNID"], form["ASKEY"]) == null -> JSONObject().put("STCODE", 1).put("STMSG", "Invalid session")
            record == null -> JSONObject().put("STCODE", 1).put("STMSG", "Transaction not found")
            else -> JSONObject().put("STCODE", 0).put("STMSG", record.json)
        }
    }

    private fun closeSession(form: Map<String, String>): JSONObject {
        if (session(form["SSNID"], form["ASKEY"]) == null) {
            return JSONObject().put("STCODE", 1).put("STMSG", "Invalid session")
        }
        sessions.remove(form["SSNID"])
        return JSONObject().put("STCODE", 0).put("STMSG", "Session closed")
    }

    private fun money(value: Double) = "%.2f".format(Locale.ROOT, value)
}
