// Stand-in for the shop's Microsoft SQL Server (can't be had here): a TDS 7.1 listener on 127.0.0.1
// that checks the login it was started with and runs what jTDS sends on an embedded H2 database
// (MODE=MSSQLServer) made from stubs/schema.sql.
package stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.concurrent.thread
import kotlin.text.Charsets.UTF_16LE

class TdsServer(val login: String, val password: String, val database: String, port: Int = 0) : Closeable {
    private val url = "jdbc:h2:mem:tds${System.nanoTime()};MODE=MSSQLServer;DB_CLOSE_DELAY=-1"
    private val ifExists = Regex("\\s*IF\\s+EXISTS\\s*\\((.*?)\\)\\s*(UPDATE .*?)\\s+ELSE\\s+(INSERT .*)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val parameter = Regex("'(?:[^']|'')*'|@P(\\d+)")
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port get() = server.localPort

    /** The database behind the listener, for putting rows in and reading them back. */
    val db: Connection = DriverManager.getConnection(url).apply { createStatement().execute("RUNSCRIPT FROM 'stubs/schema.sql'") }

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { Session(socket).run() }
            }
        }
    }

    override fun close() {
        server.close()
        db.close()
    }

    /** Little-endian token writer. */
    private class Out : ByteArrayOutputStream() {
        fun b(vararg v: Int) = apply { v.forEach { write(it) } }
        fun s(v: Int) = b(v and 0xff, v shr 8 and 0xff)
        fun i(v: Int) = s(v).s(v ushr 16)
        fun t(v: String) = apply { write(v.toByteArray(UTF_16LE)) }
        fun bv(v: String) = b(v.length).t(v)
        fun token(type: Int, body: Out) = b(type).s(body.size()).apply { write(body.toByteArray()) }
        fun done(type: Int, status: Int, count: Int = 0) = b(type).s(status).s(if (type == 0xFD) 0 else 0xE0).i(count)
        fun error(number: Int, cls: Int, message: String) =
            token(0xAA, Out().i(number).b(1, cls).s(message.length).t(message).bv("").bv("").s(1))
    }

    private inner class Session(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream())
        private val sql = DriverManager.getConnection(url)
        private val prepared = ArrayList<String>()

        fun run() = socket.use {
            try {
                while (true) {
                    val (type, data) = read()
                    when (type) {
                        // Only login, SQL batch and RPC messages are handled; any other type, such
                        // as an attention, is read and dropped with no reply, whereas SQL Server
                        // answers an attention with a DONE that acknowledges it.
                        0x10 -> if (!login(data)) return
                        0x01 -> batch(String(data, UTF_16LE))
                        0x03 -> rpc(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN))
                    }
                }
            } catch (e: IOException) {
            } finally {
                sql.close()
            }
        }

        /** One message: its packets' data up to the one marked last. */
        private fun read(): Pair<Int, ByteArray> {
            val data = ByteArrayOutputStream()
            val header = ByteArray(8)
            do {
                input.readFully(header)
                val body = ByteArray(((header[2].toInt() and 0xff) shl 8 or (header[3].toInt() and 0xff)) - 8)
                input.readFully(body)
                data.write(body)
            } while (header[1].toInt() and 1 == 0)
            return header[0].toInt() to data.toByteArray()
        }

        private fun send(out: Out) {
            val data = out.toByteArray()
            var at = 0
            var id = 1
            do {
                val n = minOf(4088, data.size - at)
                val last = if (at + n == data.size) 1 else 0
                socket.getOutputStream().write(byteArrayOf(4, last.toByte(), ((n + 8) shr 8).toByte(), (n + 8).toByte(), 0, 0, id++.toByte(), 0))
                socket.getOutputStream().write(data, at, n)
                at += n
            } while (at < data.size)
        }

        /** LOGIN7: user, password (XOR 0xA5, nibbles swapped) and database must be the server's. */
        private fun login(data: ByteArray): Boolean {
            val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            fun field(at: Int, password: Boolean = false): String {
                val bytes = data.copyOfRange(b.getShort(at).toInt(), b.getShort(at).toInt() + b.getShort(at + 2) * 2)
                if (password) for (i in bytes.indices) {
                    val x = bytes[i].toInt() xor 0xA5
                    bytes[i] = (x shl 4 or (x shr 4 and 0x0f)).toByte()
                }
                return String(bytes, UTF_16LE)
            }
            val user = field(40)
            // An empty database name fails here unless the server was started with an empty one,
            // while SQL Server falls back to the login's default database.
            if (user != login || field(44, true) != password || field(68) != database) {
                send(Out().error(18456, 14, "Login failed for user '$user'.").done(0xFD, 2))
                return false
            }
            send(Out().token(0xE3, Out().b(1).bv(database).bv(""))
                .token(0xE3, Out().b(7, 5, 9, 4, 0xD0, 0, 0x34, 0))
                .token(0xAD, Out().b(1, 0x71, 0, 0, 1).bv("Stand-in").b(1, 0, 0, 0))
                .done(0xFD, 0))
            return true
        }

        private fun batch(text: String) {
            if (text.contains("@@MAX_PRECISION")) {
                // jTDS's first batch after login: it reads this one value, the SET lines are for SQL Server.
                send(Out().b(0x81).s(1).s(0).s(0).b(0x26, 1, 0).b(0xD1, 1, 38).done(0xFD, 0x10, 1))
            } else {
                send(Out().also { answer(it, 0xFD) { exec(text, emptyList(), it, 0xFD) } })
            }
        }

        /** sp_prepare (11) keeps the text and returns its handle; sp_execute (12) runs it with the values. */
        private fun rpc(b: ByteBuffer) {
            b.short
            val proc = b.short.toInt()
            b.short
            val params = ArrayList<Any?>()
            while (b.hasRemaining()) {
                b.position(b.position() + 1 + b.get(b.position()) * 2 + 1)
                params.add(value(b))
            }
            val out = Out()
            answer(out, 0xFE) {
                when (proc) {
                    11 -> {
                        prepared.add(params[2] as String)
                        out.b(0xAC).s(0).b(0, 1).s(0).s(0).b(0x26, 4, 4).i(prepared.size)
                    }
                    // Only sp_prepare and sp_execute exist here; sp_executesql, sp_prepexec,
                    // sp_unprepare and the other procedures SQL Server supports fail with an
                    // error.
                    12 -> exec(prepared[(params[0] as Int) - 1], params.drop(1), out, 0xFF)
                    else -> throw SQLException("Procedure $proc is not supported")
                }
                out.done(0xFE, 0)
            }
            send(out)
        }

        private fun answer(out: Out, done: Int, work: () -> Unit) = try {
            work()
        } catch (e: SQLException) {
            out.reset()
            // Errors carry H2's own codes and messages, or 50000 when H2 gives no code, not the
            // numbers SQL Server would return.
            out.error(if (e.errorCode > 0) e.errorCode else 50000, 16, e.message ?: "$e").done(done, 2)
        }

        private fun value(b: ByteBuffer): Any? = when (val type = b.get().toInt() and 0xff) {
            // Parameters may only be INTN of width 4 or NVARCHAR, whereas SQL Server accepts every
            // TDS parameter type.
            0x26 -> { b.get(); when (b.get().toInt()) { 0 -> null; 4 -> b.int; else -> throw SQLException("INTN size") } }
            0xE7 -> {
                b.position(b.position() + 7)
                val n = b.short.toInt() and 0xffff
                if (n == 0xffff) null else ByteArray(n).also { b.get(it) }.toString(UTF_16LE)
            }
            else -> throw SQLException("Parameter type $type is not supported")
        }

        /** T-SQL's IF EXISTS (...) UPDATE ... ELSE INSERT ..., which H2 lacks, runs as its parts. */
        private fun exec(text: String, values: List<Any?>, out: Out, done: Int) {
            val branch = ifExists.matchEntire(text)
            if (branch != null) {
                val exists = prepare(branch.groupValues[1], values).executeQuery().next()
                return exec(branch.groupValues[if (exists) 2 else 3], values, out, done)
            }
            val statement = prepare(text, values)
            val count = if (statement.execute()) rows(statement.resultSet, out) else statement.updateCount
            out.done(done, 0x10, count)
        }

        /** jTDS's @Pn (outside string literals) become H2's ?, bound with the values they name. */
        private fun prepare(text: String, values: List<Any?>): PreparedStatement {
            val bound = ArrayList<Any?>()
            val h2 = parameter.replace(text) {
                if (it.groupValues[1].isEmpty()) it.value else "?".also { _ -> bound.add(values[it.groupValues[1].toInt()]) }
            }
            return sql.prepareStatement(h2).apply { bound.forEachIndexed { i, v -> setObject(i + 1, v) } }
        }

        /** COLMETADATA and ROWs: whole numbers as INTN, times as DATETIMN, everything else as NVARCHAR. */
        private fun rows(rs: ResultSet, out: Out): Int {
            val meta = rs.metaData
            val kinds = (1..meta.columnCount).map {
                when (meta.getColumnType(it)) {
                    // BIGINT, DECIMAL, BIT and the other types go out as NVARCHAR text, and DATE
                    // columns go out as DATETIME, unlike SQL Server, which sends each in its own
                    // type.
                    Types.INTEGER, Types.SMALLINT, Types.TINYINT -> 0x26
                    Types.TIMESTAMP, Types.DATE -> 0x6F
                    else -> 0xE7
                }
            }
            out.b(0x81).s(kinds.size)
            kinds.forEachIndexed { i, kind ->
                out.s(0).s(1)
                when (kind) {
                    0x26 -> out.b(0x26, 4)
                    0x6F -> out.b(0x6F, 8)
                    else -> out.b(0xE7).s(8000).b(9, 4, 0xD0, 0, 0x34)
                }
                out.bv(meta.getColumnLabel(i + 1))
            }
            var count = 0
            while (rs.next()) {
                count++
                out.b(0xD1)
                kinds.forEachIndexed { i, kind ->
                    val v = rs.getObject(i + 1)
                    when {
                        v == null -> if (kind == 0xE7) out.s(0xffff) else out.b(0)
                        kind == 0x26 -> out.b(4).i((v as Number).toInt())
                        kind == 0x6F -> {
                            val t = rs.getObject(i + 1, LocalDateTime::class.java)
                            out.b(8).i(ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate()).toInt())
                                .i((t.toLocalTime().toNanoOfDay() * 3 / 10_000_000).toInt())
                        }
                        else -> v.toString().let { out.s(it.length * 2).t(it) }
                    }
                }
            }
            return count
        }
    }
}
