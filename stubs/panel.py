#!/usr/bin/env python3
"""Panel de prueba: un sustituto sencillo del servidor de la empresa (el panel PHP bajo api/...),
que no se puede tener aquí. No es el panel: responde solo lo que la app pide, calculado a partir
del estado guardado en un archivo JSON, que se lee en cada petición y se reescribe después de cada
cambio, así que se puede editar con la app abierta. Por omisión es stubs/.panel/panel.json, copia
de la muestra stubs/panel.json que se hace si falta (bórrala para volver a la muestra).

Escucha HTTPS en localhost con un certificado autofirmado que crea al arrancar, y deja junto a él
un almacén de confianza para la JVM que ejecuta la app: los certificados del JDK más el del panel
(contraseña changeit). Cada petición se imprime.

Uso: python3 stubs/panel.py [--puerto 8443] [--datos ARCHIVO.json] [--carpeta stubs/.panel]
"""
import argparse
import json
import math
import os
import secrets
import shutil
import ssl
import subprocess
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CERRADURA = threading.Lock()
PRIVADOS = ("codigo", "intentos", "estado", "clave", "escoltas", "reportes", "contactos")


def metros(lat1, lng1, lat2, lng2):
    r = 6371000.0
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(math.sqrt(a))


def lejos(cuerpo, lugar, radio):
    """True si la posición enviada cae fuera del radio del lugar (sin posición no se sabe: False)."""
    if "lat" not in cuerpo or "lng" not in cuerpo or "lat" not in lugar:
        return False
    return metros(cuerpo["lat"], cuerpo["lng"], lugar["lat"], lugar["lng"]) > radio


class Panel:
    def __init__(self, archivo):
        self.archivo = archivo

    # ---- estado --------------------------------------------------------------
    def leer(self):
        with open(self.archivo, encoding="utf-8") as f:
            return json.load(f)

    def escribir(self, datos):
        tmp = self.archivo + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(datos, f, ensure_ascii=False, indent=2)
        os.replace(tmp, self.archivo)

    # ---- vistas que recibe la app ------------------------------------------
    @staticmethod
    def pendiente(moto):
        """La entrega en curso de la moto: la primera pendiente."""
        return next((e for e in moto.get("entregas", []) if e.get("estado") == "pendiente"), None)

    @staticmethod
    def destino(moto):
        e = Panel.pendiente(moto)
        if e is None:
            return None
        d = {k: v for k, v in e.items() if k not in PRIVADOS}
        d.update(tipo="entrega", prueba=True, bloqueado=e.get("intentos", 0) >= 3)
        if e.get("contactos"):
            d["contactado"] = True
        return d

    @staticmethod
    def mi_custodia(datos, nombre_moto):
        for c in datos.get("custodias", []):
            if c.get("jefe") == nombre_moto and c.get("estado") in ("programada", "en_curso"):
                v = {k: v for k, v in c.items() if k not in PRIVADOS}
                v.update(jefe=True, estado=c["estado"])
                return v
        return None

    @staticmethod
    def custodia(datos, nombre_moto):
        for c in datos.get("custodias", []):
            if nombre_moto in c.get("escoltas", []) and c.get("estado") in ("programada", "en_curso"):
                return {"nombre": c["nombre"], "rol": "escolta", "cliente": c.get("cliente", "")}
        return None

    @staticmethod
    def chat(moto):
        ch = moto.get("chat")
        if not ch or not ch.get("abierto"):
            return None
        del_cliente = [m for m in ch.get("mensajes", []) if m.get("autor") == "cliente"]
        return {"tipo": ch.get("tipo", "viaje"),
                "no_leidos": sum(1 for m in del_cliente if not m.get("leido")),
                "ultimo": max([m["id"] for m in del_cliente], default=0)}

    @staticmethod
    def cobranza(moto):
        cb = moto.get("cobranza") or {}
        visitas = cb.get("visitas", []) if cb.get("activa") else []
        return {"activa": bool(cb.get("activa")), "visitas": len(visitas),
                "pendientes": sum(1 for v in visitas if v.get("estado") == "pendiente"),
                "cobrado": round(sum(v.get("cobrado", 0) for v in visitas), 2)}

    def estado(self, datos, nombre_moto):
        moto = datos["motos"][nombre_moto]
        return {"custodia": self.custodia(datos, nombre_moto),
                "mi_custodia": self.mi_custodia(datos, nombre_moto),
                "destino": self.destino(moto), "chat": self.chat(moto),
                "ruta": moto.get("ruta") or None, "intervalo": moto.get("intervalo", 10)}

    # ---- endpoints -------------------------------------------------------------
    def atender(self, metodo, ruta, consulta, cuerpo):
        """Devuelve (código HTTP, respuesta JSON)."""
        with CERRADURA:
            datos = self.leer()
            if ruta == "api/app/vincular.php" and metodo == "POST":
                return self.vincular(datos, cuerpo)
            ident = consulta.get("id", [""])[0] if metodo == "GET" else cuerpo.get("id", "")
            telefono = datos.get("telefonos", {}).get(ident)
            if telefono is None or telefono.get("moto") not in datos.get("motos", {}):
                return 404, {"error": "Este celular no está vinculado"}
            accion = {
                ("GET", "api/app/config.php"): self.config,
                ("POST", "api/guardar.php"): self.guardar,
                ("POST", "api/app/entrega.php"): self.entrega,
                ("POST", "api/app/custodia.php"): self.custodia_accion,
                ("GET", "api/app/chat.php"): self.chat_ver,
                ("POST", "api/app/chat.php"): self.chat_enviar,
                ("GET", "api/app/cobranza.php"): self.cobranza_ver,
                ("POST", "api/app/cobranza.php"): self.cobranza_registrar,
                ("POST", "api/app/aceptar.php"): self.aceptar,
                ("POST", "api/app/fallo.php"): self.fallo,
            }.get((metodo, ruta))
            if accion is None:
                return 404, {"error": "No existe " + ruta}
            codigo, respuesta, cambio = accion(datos, telefono, cuerpo)
            if cambio:
                self.escribir(datos)
            return codigo, respuesta

    def vincular(self, datos, cuerpo):
        codigo = "".join(ch for ch in str(cuerpo.get("codigo", "")).upper() if ch.isalnum())
        nombre_moto = datos.get("codigos", {}).get(codigo)
        if nombre_moto not in datos.get("motos", {}):
            return 400, {"error": "Código no válido o vencido. Pide uno nuevo a tu supervisor."}
        telefonos = datos.setdefault("telefonos", {})
        # Un celular por moto: el anterior queda desvinculado (recibe 404).
        for ident in [i for i, t in telefonos.items() if t.get("moto") == nombre_moto]:
            del telefonos[ident]
        ident = secrets.token_hex(8)
        telefonos[ident] = {"moto": nombre_moto, "modelo": cuerpo.get("modelo", ""),
                            "version": cuerpo.get("version", ""), "vinculado": int(time.time()),
                            "puntos": [], "eventos": [], "fallos": [], "aceptado": ""}
        self.escribir(datos)
        moto = datos["motos"][nombre_moto]
        return 200, {"identificador": ident, "moto": nombre_moto, "empresa": moto.get("empresa", ""),
                     "intervalo": moto.get("intervalo", 10)}

    def config(self, datos, telefono, _):
        r = self.estado(datos, telefono["moto"])
        moto = datos["motos"][telefono["moto"]]
        r.update(moto=telefono["moto"], empresa=moto.get("empresa", ""), version=datos.get("version"),
                 cobranza=self.cobranza(moto), privacidad=datos.get("privacidad"))
        return 200, r, False

    def guardar(self, datos, telefono, cuerpo):
        puntos, eventos = cuerpo.get("puntos", []), cuerpo.get("eventos", [])
        # Se guarda lo último (los puntos de una jornada harían enorme el archivo).
        telefono["puntos"] = (telefono.get("puntos", []) + puntos)[-200:]
        telefono["eventos"] = (telefono.get("eventos", []) + eventos)[-200:]
        moto = datos["motos"][telefono["moto"]]
        destino = self.pendiente(moto)
        if destino and any(not lejos(p, destino, destino.get("radio", 100)) for p in puntos):
            destino["llego"] = True
        r = self.estado(datos, telefono["moto"])
        r.update(ok=True, en_alerta=bool(moto.get("en_alerta")),
                 gps_falso="ubicación simulada" if any(p.get("simulada") for p in puntos) else None)
        return 200, r, True

    def entrega(self, datos, telefono, cuerpo):
        moto = datos["motos"][telefono["moto"]]
        actual = self.pendiente(moto)
        if actual is None or actual["viaje_id"] != cuerpo.get("viaje_id"):
            return 409, {"error": "Esa entrega ya no está asignada a tu moto."}, False
        if not cuerpo.get("foto"):
            return 400, {"error": "Falta la foto."}, False
        if cuerpo.get("accion") == "entregar":
            if actual.get("intentos", 0) >= 3:
                return 409, {"error": "La entrega está bloqueada por códigos errados.", "bloqueado": True}, False
            if str(cuerpo.get("codigo", "")) != str(actual.get("codigo")):
                actual["intentos"] = actual.get("intentos", 0) + 1
                if actual["intentos"] >= 3:
                    return 409, {"error": "Tercer código errado: la entrega quedó bloqueada.",
                                 "bloqueado": True}, True
                return 422, {"error": "Código incorrecto. Te quedan %d intento(s)." % (3 - actual["intentos"]),
                             "codigo_errado": True}, True
            if actual.get("firma") and not cuerpo.get("firma"):
                return 400, {"error": "Falta la firma de quien recibe."}, False
            actual.update(estado="entregada", recibio=cuerpo.get("recibio", ""),
                          firma_bytes=len(cuerpo.get("firma", "")))
        elif cuerpo.get("accion") == "no_entregar":
            if not cuerpo.get("motivo"):
                return 400, {"error": "Falta el motivo."}, False
            actual.update(estado="no_entregada", motivo=cuerpo["motivo"])
        else:
            return 400, {"error": "Acción desconocida."}, False
        actual.update(foto_bytes=len(cuerpo["foto"]), cerrada=int(time.time()))
        siguiente = self.destino(moto)
        return 200, {"ok": True, "lejos": lejos(cuerpo, actual, actual.get("radio", 100)),
                     "destino": siguiente, "siguiente": siguiente["nombre"] if siguiente else None}, True

    def custodia_accion(self, datos, telefono, cuerpo):
        c = next((c for c in datos.get("custodias", []) if c.get("id") == cuerpo.get("custodia_id")), None)
        if c is None or c.get("jefe") != telefono["moto"]:
            return 409, {"error": "No eres el jefe de esa custodia."}, False
        accion, ahora = cuerpo.get("accion"), int(time.time())
        control = c.get("control") or {}
        if accion == "iniciar":
            if c.get("estado") != "programada":
                return 409, {"error": "La custodia ya no está programada."}, False
            pedidas = [f["tipo"] for f in c.get("fotos_salida") or []] or ["carga", "sellos", "placa"]
            tomadas = {f.get("tipo") for f in cuerpo.get("fotos", []) if f.get("foto")}
            if not set(pedidas) <= tomadas:
                return 400, {"error": "Faltan fotos de salida: " + ", ".join(sorted(set(pedidas) - tomadas))}, False
            c.update(estado="en_curso", iniciada=ahora)
        elif accion == "finalizar":
            if c.get("estado") != "en_curso":
                return 409, {"error": "La custodia no está en curso."}, False
            if c.get("pide_clave"):
                if str(cuerpo.get("clave", "")) != str(c.get("clave", "")):
                    return 422, {"error": "Clave incorrecta."}, False
            elif c.get("destino"):
                holgura = min(50, cuerpo.get("precision", 0))
                if "lat" not in cuerpo or lejos(cuerpo, c["destino"], c["destino"].get("radio", 100) + holgura):
                    return 422, {"error": "Solo se puede finalizar en el destino."}, False
            if not any(f.get("foto") for f in cuerpo.get("fotos", [])):
                return 400, {"error": "Falta la foto de llegada."}, False
            c.update(estado="finalizada", finalizada=ahora)
        elif accion == "control":
            if c.get("estado") != "en_curso":
                return 409, {"error": "La custodia no está en curso."}, False
            c.setdefault("reportes", []).append({k: cuerpo.get(k) for k in ("ts", "lat", "lng", "precision", "nota")})
        else:
            return 400, {"error": "Acción desconocida."}, False
        if c["estado"] == "en_curso" and control:
            control["proximo"] = ahora + 60 * control.get("cada", 30)
        return 200, {"ok": True, "mi_custodia": self.mi_custodia(datos, telefono["moto"])}, True

    def chat_ver(self, datos, telefono, _):
        ch = datos["motos"][telefono["moto"]].get("chat")
        if not ch or not ch.get("abierto"):
            return 200, {"abierto": False}, False
        cambio = False
        for m in ch.get("mensajes", []):
            if m.get("autor") == "cliente" and not m.get("leido"):
                m["leido"] = cambio = True
        r = {k: v for k, v in ch.items()}
        r["mensajes"] = [dict(m) for m in ch.get("mensajes", [])]
        return 200, r, cambio

    def chat_enviar(self, datos, telefono, cuerpo):
        moto = datos["motos"][telefono["moto"]]
        d = self.pendiente(moto)
        if cuerpo.get("accion") == "contacto":
            if d is not None:
                d.setdefault("contactos", []).append({"medio": cuerpo.get("medio"), "ts": int(time.time())})
            return 200, {"ok": True}, True
        ch = moto.get("chat")
        if not ch or not ch.get("abierto"):
            return 409, {"error": "El chat está cerrado."}, False
        texto = str(cuerpo.get("texto", "")).strip()
        if not texto:
            return 400, {"error": "Mensaje vacío."}, False
        mensajes = ch.setdefault("mensajes", [])
        mensajes.append({"id": max([m["id"] for m in mensajes], default=0) + 1, "autor": "equipo",
                         "nombre": telefono["moto"], "texto": texto,
                         "creado": time.strftime("%Y-%m-%d %H:%M:%S"), "leido": False})
        # Un mensaje del equipo en el chat del viaje cuenta como contacto con el cliente.
        if ch.get("tipo", "viaje") == "viaje" and d is not None:
            d.setdefault("contactos", []).append({"medio": "chat", "ts": int(time.time())})
        return 200, {"ok": True}, True

    def cobranza_ver(self, datos, telefono, _):
        moto = datos["motos"][telefono["moto"]]
        cb = moto.get("cobranza") or {}
        resumen = self.cobranza(moto)
        return 200, {"visitas": cb.get("visitas", []) if cb.get("activa") else [],
                     "pendientes": resumen["pendientes"], "cobrado": resumen["cobrado"]}, False

    def cobranza_registrar(self, datos, telefono, cuerpo):
        cb = datos["motos"][telefono["moto"]].get("cobranza") or {}
        visitas = cb.get("visitas", []) if cb.get("activa") else []
        v = next((v for v in visitas if v.get("id") == cuerpo.get("visita_id")), None)
        if v is None:
            return 409, {"error": "Esa visita no está asignada hoy."}, False
        if v.get("estado") != "pendiente":
            return 403, {"error": "Esa visita ya se registró.", "rechazado": True}, False
        cobro = cuerpo.get("cobro")
        if not isinstance(cobro, (int, float)) or cobro < 0:
            return 400, {"error": "Monto no válido."}, False
        datos["recibos"] = datos.get("recibos", 0) + 1
        recibo = "Recibo R-%04d · %s · $%.2f · %s" % (datos["recibos"], v["nombre"], cobro,
                                                       time.strftime("%Y-%m-%d %H:%M"))
        v.update(estado="visitada", cobrado=round(float(cobro), 2), nota=cuerpo.get("nota", ""), recibo=recibo)
        siguiente = next((x["nombre"] for x in visitas if x.get("estado") == "pendiente"), None)
        return 200, {"ok": True, "recibo": recibo, "lejos": lejos(cuerpo, v, v.get("radio", 150)),
                     "siguiente": siguiente}, True

    def aceptar(self, datos, telefono, cuerpo):
        telefono["aceptado"] = cuerpo.get("version", "")
        return 200, {"ok": True}, True

    def fallo(self, datos, telefono, cuerpo):
        telefono.setdefault("fallos", []).append({"ts": int(time.time()), "texto": cuerpo.get("texto", "")})
        return 200, {"ok": True}, True


def preparar_certificado(carpeta):
    """Certificado autofirmado para localhost y almacén de confianza (JDK + panel) para la JVM."""
    os.makedirs(carpeta, exist_ok=True)
    cert, llave = os.path.join(carpeta, "panel.pem"), os.path.join(carpeta, "panel.key")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost",
                    "-keyout", llave, "-out", cert], check=True, capture_output=True)
    java = os.path.realpath(shutil.which("java"))
    cacerts = os.path.join(os.path.dirname(os.path.dirname(java)), "lib", "security", "cacerts")
    confianza = os.path.join(carpeta, "confianza.jks")
    shutil.copyfile(cacerts, confianza)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "panel-prueba", "-file", cert,
                    "-keystore", confianza, "-storepass", "changeit"], check=True, capture_output=True)
    return cert, llave, confianza


def main():
    args = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    aqui = os.path.dirname(os.path.abspath(__file__))
    args.add_argument("--puerto", type=int, default=8443)
    args.add_argument("--datos")
    args.add_argument("--carpeta", default=os.path.join(aqui, ".panel"))
    a = args.parse_args()
    cert, llave, confianza = preparar_certificado(a.carpeta)
    if a.datos is None:
        a.datos = os.path.join(a.carpeta, "panel.json")
        if not os.path.exists(a.datos):
            shutil.copyfile(os.path.join(aqui, "panel.json"), a.datos)
    panel = Panel(a.datos)

    class Peticion(BaseHTTPRequestHandler):
        def responder(self, metodo):
            partes = urlsplit(self.path)
            ruta = partes.path.lstrip("/")
            # El panel puede vivir bajo una carpeta (…/rastreo/api/…): cuenta desde "api/".
            ruta = ruta[ruta.find("api/"):] if "api/" in ruta else ruta
            cuerpo = {}
            largo = int(self.headers.get("Content-Length") or 0)
            if largo:
                try:
                    cuerpo = json.loads(self.rfile.read(largo).decode("utf-8"))
                except ValueError:
                    cuerpo = {}
            codigo, respuesta = panel.atender(metodo, ruta, parse_qs(partes.query), cuerpo)
            resumen = {k: (v if len(str(v)) < 80 else "…%d caracteres" % len(str(v))) for k, v in cuerpo.items()}
            print("%s %s %s -> %d %s" % (time.strftime("%H:%M:%S"), metodo, self.path,
                                         codigo, json.dumps(resumen, ensure_ascii=False)), flush=True)
            datos = json.dumps(respuesta, ensure_ascii=False).encode("utf-8")
            self.send_response(codigo)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(datos)))
            self.end_headers()
            self.wfile.write(datos)

        def do_GET(self):
            self.responder("GET")

        def do_POST(self):
            self.responder("POST")

        def log_message(self, *_):
            pass

    servidor = ThreadingHTTPServer(("localhost", a.puerto), Peticion)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, llave)
    servidor.socket = ctx.wrap_socket(servidor.socket, server_side=True)
    print("Panel de prueba en https://localhost:%d/ · datos: %s · confianza: %s (changeit)"
          % (a.puerto, a.datos, confianza), flush=True)
    servidor.serve_forever()


if __name__ == "__main__":
    main()
